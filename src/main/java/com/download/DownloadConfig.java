/*
 * Holds the settings for a download, built through the nested Builder, whose setters each return
 * the builder so calls can be chained before build copies every field into a new config. Unset
 * fields keep their defaults: notifications on, Wi-Fi only off, no name and no listener.
 */
package com.download;

import android.content.Context;

import com.download.task.DownloadCallback;

public class DownloadConfig {

    public final Context context;
    final String name;
    final boolean wifiOnly;
    final DownloadCallback listener;
    /**
     * Not final, unlike the other fields, so it can still be changed after build.
     */
    boolean showNotification;


    private DownloadConfig(Builder builder) {
        this.context = builder.context;
        this.name = builder.name;
        this.showNotification = builder.showNotification;
        this.wifiOnly = builder.wifiOnly;
        this.listener = builder.listener;
    }

    /**
     * Builder which allows you to override default download configuration
     */
    public static class Builder {

        private Context context;
        private DownloadCallback listener;
        private String name;
        /**
         * Defaults to true, so notifications stay on unless setShowNotification(false) is called.
         */
        private boolean showNotification = true;
        private boolean wifiOnly;


        /**
         * Only the application context is kept, so a config never holds on to a shorter-lived
         * context such as an Activity; a null argument throws NullPointerException here.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setListener(DownloadCallback listener) {
            this.listener = listener;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setShowNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }
    }
}
