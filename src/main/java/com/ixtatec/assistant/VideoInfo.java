/*
 * Holds one quality variant of a parsed video resource: its type label and the ordered list of
 * links that parseVideoList fills from the plugin's JSON.
 */
package com.ixtatec.assistant;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装资源 链接集合属性
 */
public class VideoInfo {
    public String videoType;
    public List<String> links;

    public VideoInfo(){
        links=new ArrayList<>();
    }

    public List<String> getLinks() {
        return links;
    }

    public void setVideoType(String type) {
        videoType = type;
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }

    public String getVideoType() {
        return videoType;
    }



}
