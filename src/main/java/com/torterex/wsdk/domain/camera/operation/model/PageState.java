/*
 * Immutable snapshot of one page of a paged listing: where the page starts, how many records it
 * holds and how many exist in total. It is created only through the nested Builder.
 */
package com.torterex.wsdk.domain.camera.operation.model;

public class PageState
{
    private final int startIndex;
    private final int recordsInResponse;
    private final int totalRecords;

    private PageState(Builder builder)
    {
        this.startIndex = builder.startIndex;
        this.totalRecords = builder.totalRecords;
        this.recordsInResponse = builder.recordsInResponse;
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getRecordsInResponse()
    {
        return recordsInResponse;
    }

    public int getTotalRecords()
    {
        return totalRecords;
    }

    /**
     * Mutable and reusable: fields left unset stay 0. Each build() copies the current values into
     * a new PageState, so later setter calls do not change results already built.
     */
    public static class Builder
    {
        private int startIndex;
        private int recordsInResponse;
        private int totalRecords;

        public Builder setStartIndex(int startIndex)
        {
            this.startIndex = startIndex;
            return this;
        }

        public Builder setRecordsInResponse(int recordsInResponse)
        {
            this.recordsInResponse = recordsInResponse;
            return this;
        }

        public Builder setTotalRecords(int totalRecords)
        {
            this.totalRecords = totalRecords;
            return this;
        }

        public PageState build()
        {
            return new PageState(this);
        }
    }
}
