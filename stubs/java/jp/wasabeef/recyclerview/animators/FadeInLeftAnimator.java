// Stand-in for recyclerview-animators (jp.wasabeef.recyclerview.animators): an item animator
// whose added rows slide in from the left while fading in and whose removed rows slide out to the
// left while fading out; moves and changes are DefaultItemAnimator's.
package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FadeInLeftAnimator extends DefaultItemAnimator {
    private final List<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        View v = holder.itemView;
        v.setTranslationX(-v.getRootView().getWidth() * 0.25f);
        v.setAlpha(0f);
        pendingAdds.add(holder);
        return true;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemoves.add(holder);
        return true;
    }

    @Override
    public void runPendingAnimations() {
        for (final RecyclerView.ViewHolder holder : new ArrayList<>(pendingRemoves)) {
            final View v = holder.itemView;
            running.add(holder);
            // Every pending remove starts at once, while the library's BaseItemAnimator staggers
            // removes by each row's old position.
            v.animate().translationX(-v.getRootView().getWidth() * 0.25f).alpha(0f)
                    .setDuration(getRemoveDuration())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.animate().setListener(null);
                            v.setAlpha(1f);
                            v.setTranslationX(0f);
                            running.remove(holder);
                            dispatchRemoveFinished(holder);
                            dispatchIfDone();
                        }
                    }).start();
        }
        pendingRemoves.clear();
        for (final RecyclerView.ViewHolder holder : new ArrayList<>(pendingAdds)) {
            final View v = holder.itemView;
            running.add(holder);
            // Adds wait a fixed half remove duration and overlap the moves and changes that super
            // runs; the library's BaseItemAnimator starts adds after any removes plus the longer
            // of the move and change durations, and staggers them by adapter position.
            v.animate().translationX(0f).alpha(1f)
                    .setDuration(getAddDuration())
                    .setStartDelay(getRemoveDuration() / 2)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.animate().setListener(null);
                            v.setAlpha(1f);
                            v.setTranslationX(0f);
                            running.remove(holder);
                            dispatchAddFinished(holder);
                            dispatchIfDone();
                        }
                    }).start();
        }
        pendingAdds.clear();
        super.runPendingAnimations();
    }

    private void dispatchIfDone() {
        if (!isRunning()) dispatchAnimationsFinished();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        View v = item.itemView;
        v.animate().cancel();
        if (pendingAdds.remove(item)) {
            v.setAlpha(1f);
            v.setTranslationX(0f);
            dispatchAddFinished(item);
        }
        if (pendingRemoves.remove(item)) {
            dispatchRemoveFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder h : new ArrayList<>(pendingAdds)) endAnimation(h);
        for (RecyclerView.ViewHolder h : new ArrayList<>(pendingRemoves)) endAnimation(h);
        for (RecyclerView.ViewHolder h : new ArrayList<>(running)) h.itemView.animate().cancel();
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingAdds.isEmpty() || !pendingRemoves.isEmpty() || !running.isEmpty() || super.isRunning();
    }
}
