/*
 * Stands in for com.firebase.jobdispatcher.Job and Job.Builder (Firebase JobDispatcher, not
 * served): a job names the JobService that runs it and a tag.
 */
package com.firebase.jobdispatcher;

/**
 * Holds only a JobService class name and tag, unlike the library's Job, which also carries a
 * trigger, constraints and extras.
 */
public final class Job implements JobParameters {
    private final String service;
    private final String tag;

    Job(String service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private String service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            if (service == null || tag == null)
                throw new IllegalStateException("a job needs a service and a tag");
            return new Job(service, tag);
        }
    }
}
