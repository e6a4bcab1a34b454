/*
 * Serializable description of one file attached to a message: local and remote paths, thumbnail
 * locations, MIME and type codes, size, duration, status, and the image height and width. equals
 * treats two models as the same file when they share a positive id or the same non-empty URL.
 * hashCode keeps every model that could match that way in a single bucket, so hashed collections
 * stay consistent with equals.
 */
package com.telnero.ecard.model.message.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class FileModel implements Serializable {
    private long id;
    private String fileName;
    private String filePath;
    private String fileUrl;
    private String thumbnailPath;
    private String thumbnailUrl;
    private String mimeType;
    private int fileType;
    private long fileSize;
    private long duration;
    private int fileStatus;
    //额外属性(图片的宽高)
    private float height;
    private float width;

    public FileModel() {
        super();
    }

    /**
     * Takes every stored field except height and width.
     */
    public FileModel(long id, String fileName, String filePath, String fileUrl, String thumbnailPath, String thumbnailUrl, String mimeType, int fileType, long fileSize, long duration, int fileStatus) {
        super();
        this.id = id;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileUrl = fileUrl;
        this.thumbnailPath = thumbnailPath;
        this.thumbnailUrl = thumbnailUrl;
        this.mimeType = mimeType;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.duration = duration;
        this.fileStatus = fileStatus;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public float getWidth() {
        return width;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getId() {
        return id;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getFileName() {
        return fileName;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getDuration() {
        return duration;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null) {
            FileModel f = (FileModel)o;
            // First rule: ids match and the other id is positive. For example id 7 equals id 7
            // whatever the URLs are, while id 0 never matches by id.
            if (f.id > 0 && this.id == f.id) {
                return true;
            } else if (!TextUtils.isEmpty(this.fileUrl)
                    && TextUtils.equals(this.fileUrl, f.fileUrl)) {
                return true;
            } else {
                // Otherwise falls back to Object identity.
                return super.equals(o);
            }
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // equals may match on either id or url, so every model that can equal another shares one
        // hash; the rest keep their identity hash.
        if (id > 0 || !TextUtils.isEmpty(fileUrl)) {
            return 0;
        }
        return super.hashCode();
    }

    @Override
    public String toString() {
        return "FileModel [id=" + id + ", fileName=" + fileName
                + ", filePath=" + filePath + ", fileUrl=" + fileUrl
                + ", thumbnailPath=" + thumbnailPath + ", thumbnailUrl="
                + thumbnailUrl + ", mimeType=" + mimeType + ", fileType="
                + fileType + ", fileSize=" + fileSize + ", duration="
                + duration + ", fileStatus=" + fileStatus + ", height="
                + height + ", width=" + width + "]";
    }

}
