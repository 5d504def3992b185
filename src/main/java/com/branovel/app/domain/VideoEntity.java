/*
 * Public-field record of one video: id, title, size, duration, path.
 */
package com.branovel.app.domain;

/**
 * 视频文件实体，包括id，标题，大小，播放时长，路径
 */
public class VideoEntity {  
    
	public  int ID;
    public  String title;  
    public  int size;
    public  int duration; 
	public  String filePath;
}
