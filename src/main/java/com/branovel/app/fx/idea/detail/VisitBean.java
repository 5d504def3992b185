/*
 * Plain data holders for visit records. VisitBean carries a creation time, a visit count, an
 * isNormal flag kept as a string and a list of VisitEntity entries. Each entry holds text fields
 * about one visit plus a local end-of-list flag. Fields are read and written only through their
 * getters and setters, with no checks or conversion.
 */
package com.branovel.app.fx.idea.detail;

import java.util.List;

public class VisitBean {
    private String created_time;
    private int visit_count;
    /**
     * Kept as text; nothing here interprets its value.
     */
    private String isNormal;
    /**
     * setList stores the caller's list reference and getList returns that same reference, so
     * changes to that list are seen through this bean.
     */
    private List<VisitEntity> list;

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public void setVisit_count(int visit_count) {
        this.visit_count = visit_count;
    }

    public void setIsNormal(String isNormal) {
        this.isNormal = isNormal;
    }

    public void setList(List<VisitEntity> list) {
        this.list = list;
    }

    public String getCreated_time() {
        return created_time;
    }

    public int getVisit_count() {
        return visit_count;
    }

    public String getIsNormal() {
        return isNormal;
    }

    public List<VisitEntity> getList() {
        return list;
    }

    /**
     * Static nested class, so entries can be built without a VisitBean instance.
     */
    public static class VisitEntity {
        private String visit_time;
        private String cid;
        private String content;

        public void setVisit_time(String visit_time) {
            this.visit_time = visit_time;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setUploadImages(String uploadImages) {
            this.uploadImages = uploadImages;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public void setCreatedTime(String createdTime) {
            this.createdTime = createdTime;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setClient_name(String client_name) {
            this.client_name = client_name;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        private String uploadImages;
        private String location;
        private String createdTime;
        private String name;
        private String client_name;
        private String department;

        public String getVisit_time() {
            return visit_time;
        }

        public String getCid() {
            return cid;
        }

        public String getContent() {
            return content;
        }

        public String getUploadImages() {
            return uploadImages;
        }

        public String getLocation() {
            return location;
        }

        public String getCreatedTime() {
            return createdTime;
        }

        public String getName() {
            return name;
        }

        public String getClient_name() {
            return client_name;
        }

        public String getDepartment() {
            return department;
        }

        /**
         * Defaults to false; setBottom only ever turns it on and nothing here turns it off, so an
         * entry once marked stays marked.
         */
        private boolean isBottom;

        public void setBottom() {
            isBottom = true;
        }

        public boolean isBottom() {
            return isBottom;
        }
    }
}
