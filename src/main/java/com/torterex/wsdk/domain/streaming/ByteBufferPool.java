/*
 * Recycles a fixed set of preallocated buffer segments between a producer and a consumer through
 * two blocking queues. The producer takes an empty segment, fills it and puts it on the filled
 * queue. The consumer takes it from there and hands it back through putEmpty, which clears it.
 * Segments are created once in the constructor and never replaced, so takeEmpty blocks whenever
 * every segment is out and none has been returned.
 */
package com.torterex.wsdk.domain.streaming;

import com.torterex.wsdk.domain.streaming.downloader.Segment;
import com.torterex.wsdk.internal.GpConfiguration;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ByteBufferPool {
	private static final int DEFAULT_BUFFER_COUNT = 3;
	private static final int DEFAULT_BUFFER_SIZE_MULTIPLIER = 8;
	/**
	 * Eight times the configured maximum LTP datagram size, computed once when the class loads.
	 */
	public static final int DEFAULT_BUFFER_SIZE = (GpConfiguration.getInstance().getMaxLtpDatagramSize() * DEFAULT_BUFFER_SIZE_MULTIPLIER);

    public interface IAllocator {
        public ByteBuffer allocate(int size);
    }

    public static final IAllocator DEFAULT_ALLOCATOR = new IAllocator() {
        @Override
        public ByteBuffer allocate(int size) {
            return ByteBuffer.allocate(size);
        }
    };

    public static final IAllocator DIRECT_ALLOCATOR = new IAllocator() {
        @Override
        public ByteBuffer allocate(int size) {
            // Direct buffers are allocated outside the Java heap, unlike the default allocator's
            // buffers.
            return ByteBuffer.allocateDirect(size);
        }
    };

    public static class Builder {
        private int bufferCount = DEFAULT_BUFFER_COUNT;
        private int bufferSize = DEFAULT_BUFFER_SIZE;
        private IAllocator allocator = DEFAULT_ALLOCATOR;

        public Builder setBufferCount(int bufferCount) {
            this.bufferCount = bufferCount;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setAllocator(IAllocator allocator) {
            this.allocator = allocator;
            return this;
        }

        public ByteBufferPool build() {
            return new ByteBufferPool(this);
        }
    }

	private final BlockingQueue<Segment> filledQueue;
	private final BlockingQueue<Segment> emptyQueue;
	private final Segment[] segments;

    private ByteBufferPool(Builder builder) {
		// Each queue's capacity equals the segment count, so either queue can hold every segment
		// at once.
		filledQueue = new ArrayBlockingQueue<>(builder.bufferCount);
		emptyQueue = new ArrayBlockingQueue<>(builder.bufferCount);
		segments = new Segment[builder.bufferCount];
		for (int i = 0; i < segments.length; i++) {
			// Each segment's id is its array index, which putEmpty(int) relies on to find it.
			segments[i] = new Segment(i, builder.allocator.allocate(builder.bufferSize));
		}
		reset();
	}

	public Segment takeEmpty() throws InterruptedException {
		return emptyQueue.take();
	}

	public void putEmpty(Segment segment) {
		segment.clear();
		// offer never blocks, and its result is not checked.
		emptyQueue.offer(segment);
	}

	public void putEmpty(int segmentId) {
		// Ids outside the array are ignored: with three segments, ids 0 to 2 are returned, while
		// -1 or 3 do nothing.
		if (segmentId >= 0 && segmentId < segments.length) {
			Segment segment = segments[segmentId];
			putEmpty(segment);
		}
	}

	/**
	 * Discards whatever either queue holds and refills the empty queue with every segment, each
	 * cleared, including segments a caller may still hold.
	 */
	public void reset() {
		emptyQueue.clear();
		filledQueue.clear();
		for (int i = 0; i < segments.length; i++) {
			segments[i].clear();
			emptyQueue.offer(segments[i]);
		}
	}

	public Segment takeFilled() throws InterruptedException {
		return filledQueue.take();
	}

	public boolean putFilled(Segment segment) {
		// Returns false without blocking when the filled queue already holds as many segments as
		// the pool has.
		return filledQueue.offer(segment);
	}

	public int getFilledCount() {
		return filledQueue.size();
	}

	public int getEmptyCount() {
		return emptyQueue.size();
	}

    public Segment peekFilled() {
        // Returns null instead of blocking when nothing is filled, and leaves the head segment
        // queued.
        return filledQueue.isEmpty() ? null : filledQueue.peek();
    }
}
