// Stand-in for KProgressHUD (com.kaopiz.kprogresshud, not served): a view that spins without an
// end, at a speed the HUD can scale.
package com.kaopiz.kprogresshud;

public interface Indeterminate {
    /** 1 is the normal speed, 2 twice as fast. */
    void setAnimationSpeed(float scale);
}
