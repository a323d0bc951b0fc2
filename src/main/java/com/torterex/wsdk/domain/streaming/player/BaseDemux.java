/*
 * Splits MPEG transport stream segments into per-PID queue entries that point at elementary stream
 * bytes inside the segment buffer, without copying them. process calls the subclass parseSegment
 * until the buffer is drained. parseTsPackets walks 188-byte packets, matches each PID to a
 * PidStream filter, and hands payloads to parsePesPacket, which finds the PTS and the data offset.
 * frameIndex is shared across packets and segments and counts payload unit starts from -1.
 */
package com.torterex.wsdk.domain.streaming.player;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.streaming.contract.IDemux;
import com.torterex.wsdk.domain.streaming.downloader.Segment;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

abstract class BaseDemux implements IDemux {
	public static final String TAG = BaseDemux.class.getSimpleName();
	// for debugging set this to true
	private static final boolean DEBUG = false;

	/**
	 * Count of payload unit starts since the last reset; it starts at -1 so the first frame gets
	 * index 0.
	 */
	private int frameIndex;

	private final PidStream[] filters;

	private static final int BYTE_MASK = 0xff;
	/**
	 * Offset from the PES start code to the second flags byte: 3 bytes of start code, 1 of stream
	 * id, 2 of length and 1 first flags byte.
	 */
	private static final int PES_PTS_OFFSET = 7;

	protected interface IParser {
		void parse(Segment segment) throws IllegalArgumentException, IOException;
	}

	public BaseDemux(PidStream[] outFilters) {
		this.filters = outFilters;

		resetFrameIndex();
	}

	@Override
	public void process(Segment segment) {
		// The release pill always goes to the first filter's queue, whatever PIDs the segment
		// held.
		BlockingQueue<CopyDataInfo> queue = filters[0].getQueue();

		try {
			while (segment.buffer().remaining() > 0) {
				parseSegment(segment);
			}
		} catch (Exception e) {
			Log.w(TAG, "process: segment id, " + segment.id(), e);
		} finally {
			// In finally so a pill is queued even when parsing throws part way, after any entries
			// this call already added to that queue.
			queue.offer(CopyDataInfo.newReleasePill(segment));
		}
	}

	protected abstract void parseSegment(Segment segment) throws IllegalArgumentException, IOException;

	protected int readUnsignedByte(ByteBuffer bb) {
		int ret = bb.get() & BYTE_MASK;
		if (DEBUG)
			Log.i(TAG, "readUnsignedByte:" + (ret));
		;
		return ret;
	}

	protected int readUnsignedShort(ByteBuffer bb) {
		int ret = ((bb.get() & BYTE_MASK) << 8) //
				| bb.get() & BYTE_MASK;
		if (DEBUG)
			Log.i(TAG, "readUnsignedShort:" + (ret));
		;
		return ret;
	}

	protected long readUnsignedInt(ByteBuffer bb) {
		// The top byte is widened to long so values of 2^31 and above stay positive; for example,
		// ff 00 00 00 gives 4278190080.
		long ret = ((long) (bb.get() & BYTE_MASK) << 24) //
				| ((bb.get() & BYTE_MASK) << 16) //
				| ((bb.get() & BYTE_MASK) << 8) //
				| bb.get() & BYTE_MASK;
		if (DEBUG)
			Log.i(TAG, "readUnsignedInt:" + (ret));
		;
		return ret;
	}

	protected int getFrameIndex() {
		return frameIndex;
	}

	protected void resetFrameIndex() {
		frameIndex = -1;
	}

	private PidStream findFilter(int pid) {
		for (PidStream stream : filters) {
			if (stream.getPid() == pid) return stream;
		}

		return null;
	}

	protected void parseTsPackets(Segment segment, int size) throws BufferUnderflowException, IllegalArgumentException, IOException {
		ByteBuffer bb = segment.buffer();

		// 188 byte transport stream packets starting with sync byte 0x47
		while (size >= 188) {
			int start_packet = bb.position();

			int sync = readUnsignedByte(bb);
			if (sync != 71) {
				throw new IllegalArgumentException("invalid MPEG2_TS_SYNC_BYTE, id, " + segment.id());
			}

			int b1 = readUnsignedByte(bb);
			int b2 = readUnsignedByte(bb);
			int b3 = readUnsignedByte(bb);
			int transport_error_indicator = (b1 & 0x80) != 0 ? 1 : 0;
			boolean payload_unit_start_indicator = (b1 & 0x40) != 0 ? true : false;
			// The PID is 13 bits: the low 5 bits of b1 followed by b2; for example, b1 0x41 and b2
			// 0x00 give PID 256 with payload unit start set.
			int pid = ((b1 & 0x1f) << 8) | b2;
			int adaptation_field_control = (b3 & 0x20) != 0 ? 1 : 0;
			int payload_field_control = (b3 & 0x10) != 0 ? 1 : 0;
			int continuity_counter = b3 & 0xf;

			if (transport_error_indicator != 0) {
				throw new IllegalArgumentException("transport error");
			}

			PidStream stream = findFilter(pid);

			if (stream != null) {
				stream.updateContinuityCounter(continuity_counter);

				if (adaptation_field_control != 0) {
					int affLength = readUnsignedByte(bb);
					bb.position(affLength + bb.position());
				}

				if (payload_field_control != 0) {
					if (payload_unit_start_indicator) {
						frameIndex++;
					}

					// Payload seen before the first unit start is dropped, because the start of
					// its frame was missed.
					if (frameIndex >= 0) {
						// Passes the bytes left in this packet, for example 184 when there is no
						// adaptation field.
						parsePesPacket(segment, start_packet + 188 - bb.position(), frameIndex, payload_unit_start_indicator, stream);
					}
				}
			}

			// Moves to the next packet boundary regardless of how much the nested parsing
			// consumed.
			bb.position(start_packet + 188);
			size -= 188;
		}

		if (size > 0 && size < 188) {
			Log.w(TAG, "malformed last packet" + " segid/pos/rem, " + segment.id() + "," + bb.position() + "," + bb.remaining());

			// ignore residual crap because after we get the header we need
			// to switch to copying and we want to avoid a buffer underflow
			bb.position(bb.limit());
		}
	}

	private void parsePesPacket(Segment segment, int es_count, int framIndex, boolean payload_unit_start_indicator, PidStream stream) throws IllegalArgumentException, IOException {
		ByteBuffer bb = segment.buffer();

		long pts = -1L;

		int pesStart = bb.position();
		int esStart = pesStart;
		int esSize = es_count;

		if (payload_unit_start_indicator) {
			bb.position(pesStart + PES_PTS_OFFSET);

			int pes_flags = readUnsignedByte(bb);

			boolean has_pts = (pes_flags & 0x80) != 0;

			int pes_header_sz = readUnsignedByte(bb);

			// elementary stream data follows the optional PES header fields
			esStart = bb.position() + pes_header_sz;

			// Removes the PES header from the count: with 184 bytes and a header size of 5,
			// esStart is pesStart + 14 and esSize is 170.
			esSize -= esStart - pesStart;

			if (has_pts) {
				int a = readUnsignedByte(bb);
				int b = readUnsignedByte(bb);
				int c = readUnsignedByte(bb);
				int d = readUnsignedByte(bb);
				int e = readUnsignedByte(bb);

				// check boundary condition
				if ((a & 0x1) == 1 && (c & 0x1) == 1 && (e & 0x1) == 1) {
					pts = (long) ((a >> 1) & 0x07) << 30;
					pts |= (long) (((b << 8) | c) >> 1) << 15;
					pts |= (long) (((d << 8) | e) >> 1) << 00;
				} else {
					throw new IllegalArgumentException("pts boundary bits" + ", id/frm/esStart/esSize, " + segment.id() + "," + framIndex + "," + pesStart + ",0");
				}
			}
		}

		// A negative size means the PES header claims more bytes than remain in this packet.
		if (esStart < 0 || esSize < 0) {
			throw new IllegalArgumentException("dropping segment" //
					+ ", id/frm/esStart/esSize, " //
					+ segment.id() //
					+ "," //
					+ framIndex //
					+ "," //
					+ esStart //
					+ "," //
					+ esSize //
			);
		}

		stream.getQueue().offer(new CopyDataInfo(segment, esStart, esSize, framIndex, payload_unit_start_indicator, pts));
	}
}
