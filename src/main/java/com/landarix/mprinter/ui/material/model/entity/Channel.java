/*
 * Serializable channel holding a display title and a code; both fields are public and mutable.
 */
package com.landarix.mprinter.ui.material.model.entity;

import java.io.Serializable;

public class Channel implements Serializable {

    public String title;
    public String channelCode;

    public Channel(String title, String channelCode) {
        this.title = title;
        this.channelCode = channelCode;
    }
}
