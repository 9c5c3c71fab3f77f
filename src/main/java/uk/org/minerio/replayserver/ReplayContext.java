/*
 * Streams one replay session's recorded video and audio from a master index to a socket as an HTTP
 * multipart/x-mixed-replace server push. A caller locks the context, creates a video task and/or
 * an audio task, then calls startServerPush, which opens the buffered output, writes the response
 * header and runs each task on its own thread. Both tasks write their parts through the one shared
 * stream under outLock, so parts from the two threads never interleave. The lock/unlock pair on
 * this object serializes requests for a session, and VideoTask.run calls unlock when its stream
 * ends.
 */
package uk.org.minerio.replayserver;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import uk.org.minerio.codecs.ADPCMCodec;
import uk.org.minerio.io.file.AudioData;
import uk.org.minerio.io.file.Data;
import uk.org.minerio.io.file.FileCorruptException;
import uk.org.minerio.io.file.JPEGVideoLogData;
import uk.org.minerio.io.file.MPEG4VideoData;
import uk.org.minerio.io.file.MPEG4VideoLogData;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.VideoFormat;
import uk.org.minerio.util.TimingContext;

/**
 * This class represents a replay session.
 */
final class ReplayContext {

	/**
	 * Playback modes: MODE_RWND walks the index backwards, and MODE_STOP makes VideoTask serve a
	 * single field per camera.
	 */
	static final int MODE_PLAY = 0;
	static final int MODE_FFWD = 1;
	static final int MODE_RWND = 2;
	static final int MODE_STOP = 3;

	final MasterIndexFile masterIndex;
	/**
	 * Guarded by this object's monitor. It is set in lock and cleared in unlock.
	 */
	private boolean locked;
	/**
	 * True while a caller waits in lock, so the pool will not pick this context for replacement.
	 */
	private boolean pendingRequest;
	private final int contextID;
	/**
	 * Stays 0 until the first unlock. VideoTask reads 0 as meaning there is no earlier position to
	 * resume from.
	 */
	private long lastUsed;
	private VideoTask videoTask;
	private AudioTask audioTask;
	private DataOutputStream out;
	/**
	 * Every write to out synchronizes on this, so the video and audio threads each emit whole
	 * parts.
	 */
	private final Object outLock;
	/**
	 * Set by pushImage. VideoTask resumes from it when no start time is requested.
	 */
	private long timestampOfLastImageServed;
	/**
	 * Assigned by the AudioTask constructor. pushData needs it to encode PCM audio parts.
	 */
	private ADPCMCodec audioCodec;
	private final ReplayServerThread server;
	
	ReplayContext(final ReplayServerThread server, final MasterIndexFile masterIndex, final int contextID) {
		this.masterIndex = masterIndex;
		this.contextID = contextID;
		this.server = server;
		this.outLock = new Object();
	}

	int getID() {
		return contextID;
	}
	
	boolean isLocked() {
		return locked;
	}
	
	boolean hasPendingRequest() {
		return pendingRequest;
	}

	long getLastUsedTimestamp() {
		return lastUsed;
	}
	
	long getTimestampOfLastImageServed() {
		return timestampOfLastImageServed;
	}

	/**
	 * Replaces any earlier task. The VideoTask constructor already searches the index, and on a
	 * reused context it can resume from the last image served.
	 */
	void createVideoTask(final long startTime, final boolean localTime, final long cameraMask, final int mode, final int speed,
			final int duration, final int fields, final boolean pframes, final Pace pace) throws IOException {
		videoTask = new VideoTask(startTime, localTime, cameraMask, mode, speed, duration, fields, pframes, pace);
	}
	
	void createAudioTask(final long startTime, final boolean localTime, final int audioChannel, final long seq, final long audmask) throws IOException {
		audioTask = new AudioTask(startTime, localTime, audioChannel, seq, audmask);
	}

	/**
	 * out must exist before the header is written and before the task threads start, because both
	 * tasks write to it. An IOException here is logged, and the threads that have not yet been
	 * started are not started.
	 */
	void startServerPush(final Socket socket, final ThreadGroup threadGroup) {
		try {
			synchronized (outLock) {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));	
			}
			writeMIMEMultipartHeader();
			if (videoTask != null) {
				new Thread(threadGroup, videoTask).start();
			}
			if (audioTask != null) {
				new Thread(threadGroup, audioTask).start();
			}
		} catch (final IOException ex) {
			Logger.getLogger(getClass()).error("", ex);
		}
	}

	/**
	 * pendingRequest is raised before waiting so the pool leaves this context alone meanwhile. An
	 * interrupt ends the wait, is logged, and the lock is then taken.
	 */
	synchronized void lock() {
		pendingRequest = true;
		try {
			while (locked) {
				wait();
			}
		} catch (final InterruptedException ex) {
			Logger.getLogger(getClass()).error("", ex);
		}
		locked = true;
		pendingRequest = false;
	}
	
	/**
	 * The timestamp feeds the pool's least-recently-used choice, and notifyAll wakes any callers
	 * blocked in lock.
	 */
	synchronized void unlock() {
		lastUsed = System.currentTimeMillis();
		locked = false;
		notifyAll();
	}

	/**
	 * The boundary string must match the one written before each part, and the blank lines end the
	 * response headers.
	 */
	private void writeMIMEMultipartHeader() throws IOException {
		synchronized (outLock) {
			out.writeBytes("HTTP/1.0 200 Document follows");
			out.writeBytes("\r\n");
			out.writeBytes("Server: ADH-Web");
			out.writeBytes("\r\n");
			out.writeBytes("Content-type: ");
			out.writeBytes("multipart/x-mixed-replace;boundary=0plm(Micro-Web:Server-Push:Boundary-String)1qaz");
			out.writeBytes("\r\n");
			out.writeBytes("\r\n");
			out.writeBytes("\r\n");
		}
	}

	/**
	 * Writes one part's headers and body; the caller writes the boundary line first. Content-type
	 * follows the data type: exact JPEG, MPEG4 bits (split into H.264 I, H.264 P or plain by the
	 * frame header), audio with its sample rate, layout, or log JPEG/MPEG4 with a segment number.
	 * A null buffer writes nothing.
	 */
	private void pushData(final Data data) throws IOException {
		
		byte[] rawData = data.getData();
		
		if (rawData == null) {
			// No data on buffer.
			return;
		}
		
		synchronized (outLock) {
			out.writeBytes("HTTP/1.0 200 Document follows");
			out.writeBytes("\r\n");
			out.writeBytes("Server: ADH-Web");
			out.writeBytes("\r\n");
			out.writeBytes("Content-type: ");
			
			if (data.getType() == PartitionFile.DATATYPE_VIDEO_JPEG) {
				out.writeBytes("image/jpeg");
				out.writeBytes("\r\n");
			} else if ((data.getType() & PartitionFile.DATATYPE_VIDEO_MPEG4) != 0) {
				if (data.getHeader().isSome()) {
					if (data.getHeader().some().getVideoFormat() == VideoFormat.H264_I_FRAME) {
						out.writeBytes("image/adh264i");
					} else if (data.getHeader().some().getVideoFormat() == VideoFormat.H264_P_FRAME) {
						out.writeBytes("image/adh264p");
					} else {
						out.writeBytes("image/admp4");
					}
				} else {
					out.writeBytes("image/admp4");
				}
				
				out.writeBytes("\r\n");
			} else if ((data.getType() & PartitionFile.DATATYPE_AUDIO) != 0) {
				final AudioData audioData = (AudioData) data;
				out.writeBytes("audio/adpcm; rate=");
				out.writeBytes(Integer.toString(audioData.getSampleRate()));
				out.writeBytes("\r\n");

				// PCM is ADPCM-encoded before the length is taken, so Content-length counts
				// encoded bytes. A null encoding result ends the part here.
				if (audioData.getType() == PartitionFile.DATATYPE_AUDIO_PCM) {
					rawData = audioCodec.encode(rawData);
					if (rawData == null) {
						return;
					}
				}
			} else if (data.getType() == PartitionFile.DATATYPE_LAYOUT) {					
				out.writeBytes("data/layout");
				out.writeBytes("\r\n");
			} else if (data.getType() == PartitionFile.DATATYPE_VIDEO_LOG_JPEG) {					
				final JPEGVideoLogData jpegLogData = (JPEGVideoLogData) data;
				out.writeBytes("image/jpeg");
				out.writeBytes(";segment=" + jpegLogData.getSegment());
				out.writeBytes("\r\n");
			} else if ((data.getType() & PartitionFile.DATATYPE_VIDEO_LOG_MPEG4) != 0) {					
				final MPEG4VideoLogData mpeg4LogData = (MPEG4VideoLogData) data;
				out.writeBytes("image/admp4");
				out.writeBytes(";segment=" + mpeg4LogData.getSegment());
				out.writeBytes("\r\n");
			}
			// The closing blank lines separate this part from the next. The flush sends each frame
			// at once instead of leaving it in the buffer.
			out.writeBytes("Content-length: ");
			out.writeBytes(Integer.toString(rawData.length));
			out.writeBytes("\r\n");
			out.writeBytes("\r\n");
			out.write(rawData);
			out.writeBytes("\r\n");
			out.writeBytes("\r\n");
			out.flush();
		}
	}

	/**
	 * Sends an MPEG4 frame's comment as a text/plain part. Nothing is written when the frame has
	 * no comment.
	 */
	private void pushCommentText(final MPEG4VideoData data) throws IOException {
		final byte[] comment = data.getCommentAsBytes();
		if (comment != null) {
			synchronized (outLock) {
				out.writeBytes("HTTP/1.0 200 Document follows");
				out.writeBytes("\r\n");
				out.writeBytes("Server: ADH-Web");
				out.writeBytes("\r\n");
				out.writeBytes("Content-type: ");
				out.writeBytes("text/plain");					
				out.writeBytes("\r\n");
				out.writeBytes("Content-length: ");
				out.writeBytes(Integer.toString(comment.length));
				out.writeBytes("\r\n");
				out.writeBytes("\r\n");
				out.write(comment);
				out.writeBytes("\r\n");
				out.writeBytes("\r\n");
				out.flush();
			}
		}
	}

	/**
	 * Walks video index records from a start position, forwards or backwards, pushing each frame
	 * as a part and pacing between frames. Log-file recordings are limited to one channel, with
	 * layout records sent before the frames they apply to. Channels flagged in pendingIFrames drop
	 * frames until an I-frame arrives.
	 */
	final class VideoTask implements Runnable {

		private static final String ERROR_UNABLE_TO_GET_DATA = "unable to get data to push";
		final boolean pframes;
		int mode;
		int duration;
		int fields;
		int camerasInQueue;
		long channelMask;
		/**
		 * Bit (channel - 1) set means that channel must skip frames until its next I-frame.
		 */
		long pendingIFrames;
		long startTime;
		/**
		 * 1-based channel numbers in mask order; pushImage moves the channel just served to the
		 * back.
		 */
		LinkedList<Integer> cameraQueue = new LinkedList<Integer>();
		MasterIndexFile.Record indexPosition;
		/**
		 * Type mask passed to every index search. It is widened after the start is found and when
		 * layout data is handled.
		 */
		int videoDataType = 3;
		boolean playingFromLogFiles;
		boolean layoutDataRequired;
		/**
		 * Last record mode per channel at index channel - 1, compared in updateRecordMode.
		 */
		int[] recordModes = new int[64];
		private volatile TimingContext _timingContext;
		private final Pace pace;
		
		VideoTask(final long requestedStartTime, final boolean localTime, final long channelMask, final int mode, final int speed,
				final int duration, final int fields, final boolean pframes, final Pace pace) throws IOException {

			this.pace = pace;
			// -1 requests a resume: on a context never unlocked, play starts at 0 and rewind at
			// Long.MAX_VALUE, which fall before and after the data and so select the first or last
			// record. Otherwise playback continues from the last image served.
			this.startTime = requestedStartTime == -1L 
					? getLastUsedTimestamp() == 0L ?  mode == MODE_RWND ? Long.MAX_VALUE : 0L : getTimestampOfLastImageServed()
					: requestedStartTime;

			this.pframes = pframes;
			// Any layout record in the index marks the recording as log files.
			this.playingFromLogFiles = (ReplayContext.this.masterIndex.getFirst(PartitionFile.DATATYPE_LAYOUT, -1L) != null);

			if (playingFromLogFiles) {
				// Log mode uses only the lowest selected channel, and the first image is preceded
				// by a layout. Bit 32 is added when P-frames are requested.
				this.videoDataType = 0x18 | (pframes ? 32 : 0);
				this.layoutDataRequired = true;
				// Example: mask 0b1100 becomes 0b0100, i.e. channel 3 only.
				this.channelMask = unsetAllButFirstBitIn(channelMask);
				this.pendingIFrames = 0;
			} else {
				this.channelMask = channelMask;
				if (pframes) {
					this.videoDataType = PartitionFile.DATATYPE_VIDEO;
					if (requestedStartTime < 0) {
						// No specific start time requested, so no channel waits for an I-frame.
						this.pendingIFrames = 0;
					}
				} else {
					// Without P-frames, each requested channel starts out waiting for an I-frame.
					this.pendingIFrames = this.channelMask;
				}
			}

			this.mode = mode;
			// The speed multiplier is read later by the pace call between frames.
			this.getTimingContext().setSpeedMultiplier(speed);
			this.duration = duration;
			this.fields = mode == MODE_STOP ? 1 : fields;

			// Example: mask 0b101 gives queue [1, 3] and camerasInQueue 2.
			for (int i = 0; i < 64; i++) {
				if ((channelMask & (1L << i)) != 0L) {
					cameraQueue.add(i + 1);
					camerasInQueue++;
				}
			}

			// Local times are shifted to UTC only for non-log recordings.
			if (localTime && playingFromLogFiles == false) {
				this.startTime -= ReplayContext.this.masterIndex.getFirstUTCOffset();  // convert local time to UTC for file system search
			}

			// A start inside the data range is stepped past below, so the first image lies
			// strictly after it, or strictly before it in rewind. A start outside the range serves
			// the first or last record as found.
			boolean skipFirstImage = true;

			if (startTime < ReplayContext.this.masterIndex.getFirstDataTime()) {
				indexPosition = ReplayContext.this.masterIndex.getFirst(videoDataType, channelMask);
				skipFirstImage = false;
			} else if (startTime > ReplayContext.this.masterIndex.getLastDataTime()) {
				indexPosition = ReplayContext.this.masterIndex.getLast(videoDataType, channelMask);
				skipFirstImage = false;
			} else {
				// Search for record
				indexPosition = ReplayContext.this.masterIndex.get(videoDataType, channelMask, startTime);

				// no records found
				if (indexPosition == null) {
					// With no match, playback falls back to the last record.
					indexPosition = ReplayContext.this.masterIndex.getLast(videoDataType, channelMask);
				}
			}

			if (indexPosition != null) {
				if (skipFirstImage) {
					if (mode == MODE_RWND) {
						// push the previous image to the one we found
						while (indexPosition != null && indexPosition.getTimestamp() >= startTime) {
							indexPosition = ReplayContext.this.masterIndex.getPrevious(videoDataType, channelMask, indexPosition);
						}
					} else {
						// push the next image to the one we found
						while (indexPosition != null && indexPosition.getTimestamp() <= startTime) {
							indexPosition = ReplayContext.this.masterIndex.getNext(videoDataType, channelMask, indexPosition, false);
						}
					}
				}
				// Once the start is located, play mode widens the search type so later steps
				// return all video, or log video with its layout.
				if (mode == MODE_PLAY) {
					if (playingFromLogFiles) {
						this.videoDataType = PartitionFile.DATATYPE_VIDEO_LOG;
						this.layoutDataRequired = true;
					} else {
						this.videoDataType = PartitionFile.DATATYPE_VIDEO;
					}
				}
			}
		}

		/**
		 * Pushes the unavailable image when there is no start record. Otherwise it loops: push,
		 * step, handle layout records, stop at the end time or frame budget, pace. Finally it
		 * closes the output, stops the audio loop and unlocks the context.
		 */
		public void run() {

			long endTime;

			try {
				if (indexPosition == null) {
					pushFailureImage(this.channelMask);
				} else {
					updateRecordMode(indexPosition);

					endTime = 0L;

					if (duration > 0) {
						if (mode == MODE_RWND) {
							// Duration is in seconds: start 100000 with duration 30 ends at 70000.
							// A result clamped to 0 leaves endTime at 0, which the loop treats as
							// no end time.
							endTime = startTime - duration * 1000L;
							endTime = (endTime < 0) ? 0L : endTime;
						} else {
							// Forward runs get one extra second: 100000 + 30000 + 1000 = 131000.
							endTime = startTime + duration * 1000L + 1000L;
						}
					}

					getTimingContext().setRealStartTime();
					getTimingContext().setDataStartTime(indexPosition.getTimestamp());

					for (int frames = 0; indexPosition != null && !Thread.interrupted();) {

						// Holding outLock across the frame and its comment part keeps audio parts
						// out from between them; pushImage's own locking re-enters the same
						// monitor.
						synchronized (outLock) {
							pushImage(indexPosition);
						}

						if (mode != MODE_RWND) {
							indexPosition = getNextRecord(indexPosition);

							// Forward play pushes one layout record that directly follows a frame,
							// then steps past it.
							if (indexPosition != null && indexPosition.getDataType() == PartitionFile.DATATYPE_LAYOUT) {
								pushImage(indexPosition);
								indexPosition = getNextRecord(indexPosition);
							}
						} else {
							indexPosition = getPreviousRecord(indexPosition);

							// In rewind, layout records met on the way are skipped, and the layout
							// that precedes each one is pushed instead.
							while (indexPosition != null && indexPosition.getDataType() == PartitionFile.DATATYPE_LAYOUT) {

								MasterIndexFile.Record previousLayout = (MasterIndexFile.Record) indexPosition.clone();
								previousLayout = ReplayContext.this.masterIndex.getPrevious(PartitionFile.DATATYPE_LAYOUT, channelMask, previousLayout);

								if (previousLayout != null) {
									pushImage(previousLayout);
								}
								indexPosition = getPreviousRecord(indexPosition);
							}
						}

						if (indexPosition != null) {
							if (endTime > 0L) {
								if (mode != MODE_RWND) {
									if (indexPosition.getTimestamp() > endTime) {
										indexPosition = null;
									}
								} else {
									if (indexPosition.getTimestamp() < endTime) {
										indexPosition = null;
									}
								}
							} else if (fields > 0) {
								// increment number of frames of video recorded
								frames++;

								// Example: fields 2 with 3 cameras stops after 6 frames.
								if (frames >= fields * camerasInQueue) {
									indexPosition = null;
								}
							}
						}

						if (indexPosition != null) {
							pace.pace(this, ReplayContext.this);
						}
					}
				}

				// Closing the stream flushes the buffer and ends the HTTP response.
				ReplayContext.this.out.close();

			} catch (final SocketException ex) {
				// Socket write errors, such as a client disconnecting, are not logged.
				if (!ex.getMessage().contains("socket write error")) {
					Logger.getLogger(getClass()).error("", ex);
				}
			} catch (final IOException e) {
				Logger.getLogger(getClass()).error("", e);
				closeOutput();
			} catch (final FileCorruptException e) {
				Logger.getLogger(getClass()).error("", e);
				closeOutput();
			}
			
			// Clearing keepPushing stops the audio loop after its current part.
			if (audioTask != null) {
				audioTask.keepPushing = false;
				audioTask = null;
			}

			indexPosition = null;

			ReplayContext.this.unlock();
		}

		private void closeOutput() {
			try {
				ReplayContext.this.out.close();
			} catch (final IOException ex) {
				Logger.getLogger(getClass()).error("", ex);
			}
		}

		/**
		 * The record mode is taken from the record being left, not from the one returned.
		 */
		MasterIndexFile.Record getNextRecord(final MasterIndexFile.Record indexPosition) {
			final MasterIndexFile.Record retRecord = ReplayContext.this.masterIndex.getNext(videoDataType, channelMask, indexPosition, false);
			updateRecordMode(indexPosition);
			return retRecord;
		}

		MasterIndexFile.Record getPreviousRecord(final MasterIndexFile.Record indexPosition) {
			final MasterIndexFile.Record retRecord = ReplayContext.this.masterIndex.getPrevious(videoDataType, channelMask, indexPosition);
			updateRecordMode(indexPosition);
			return retRecord;
		}

		/**
		 * For record modes 0 to 2, the channel's I-frame bit is set when the mode changes from a
		 * previous mode other than 2, or when the previous mode is 2 and the pre-trigger mode is
		 * 2. Example: last 0, now 1 sets the bit; last 2, now 0 with pre-trigger 0 does not.
		 */
		private void updateRecordMode(final MasterIndexFile.Record indexPosition) {
			if (indexPosition != null) {
				int recordMode = indexPosition.getRecordMode();
				final int prtm = indexPosition.getPreTriggerMode();
				final int channel = indexPosition.getChannel();
				if (recordMode == 0 || recordMode == 1 || recordMode == 2) {
					if (recordMode != getLastRecordMode(channel) && getLastRecordMode(channel) != 2
							|| (getLastRecordMode(channel) == 2 && prtm == 2)) {
						pendingIFrames |= (1L << (channel - 1));
					}
					setLastRecordMode(channel, recordMode);
				}
			}
		}

		private int getLastRecordMode(final int channel) {
			int retInt = 0;
			// Only channels 1 to 63 are stored; any other channel reads as mode 0.
			if (channel > 0 && channel < 64) {
				retInt = recordModes[channel - 1];
			}
			return retInt;
		}

		private void setLastRecordMode(final int channel, final int recordMode) {
			if (channel > 0 && channel < 64) {
				recordModes[channel - 1] = recordMode;
			}
		}

		/**
		 * Sends the preceding layout once if one is required, then filters MPEG4 frames for
		 * channels waiting on an I-frame. It writes the boundary and the part, then either a
		 * comment part or a pending I-frame flag, records the timestamp and rotates the camera
		 * queue.
		 */
		void pushImage(final MasterIndexFile.Record indexPosition) throws IOException, FileCorruptException {
			
			final Data data = masterIndex.getEntryData(indexPosition);

			if (data == null) {
				Logger.getLogger(getClass()).error(ERROR_UNABLE_TO_GET_DATA);
				return;
			}

			if (this.layoutDataRequired) {

				MasterIndexFile.Record previousLayout = (MasterIndexFile.Record) indexPosition.clone();
				previousLayout = ReplayContext.this.masterIndex.getPrevious(PartitionFile.DATATYPE_LAYOUT, channelMask, previousLayout);

				if (previousLayout != null) {
					layoutDataRequired = false;
					pushImage(previousLayout);
				}
				// From here on, searches also return layout records, which run handles itself.
				this.videoDataType |= PartitionFile.DATATYPE_LAYOUT;
			}

			// Example: with channel 2 pending, its P-frames are dropped, and its next I-frame is
			// sent and clears bit 1. For channels not pending, only P-frames and periodic I-frames
			// pass.
			if (pendingIFrames != 0L && (this.videoDataType & PartitionFile.DATATYPE_VIDEO_MPEG4P) != 0
					&& (data.getType() & PartitionFile.DATATYPE_VIDEO_MPEG4) != 0) {
				final MPEG4VideoData mpeg4Data = (MPEG4VideoData) data;
				if (channelNeedsIFrame(data.getChannel())) {
					if (data.getType() != PartitionFile.DATATYPE_VIDEO_MPEG4I) {
						return;
					}
					pendingIFrames &= ~(1L << (data.getChannel() - 1));
				} else if (data.getType() == PartitionFile.DATATYPE_VIDEO_MPEG4P || mpeg4Data.isPeriodicIFrame()) {
					// push P-frame
				} else {
					return;
				}
			}

			synchronized (outLock) {
				out.writeBytes("--0plm(Micro-Web:Server-Push:Boundary-String)1qaz");
				out.writeBytes("\r\n");

				pushData(data);
			}
			
			// A type with none of the bits in 0x36 sets the channel's pending bit. Otherwise the
			// data is cast to MPEG4VideoData and its comment follows as a separate part.
			if ((data.getType() & 0x36) == 0) {
				pendingIFrames |= 1L << (data.getChannel() - 1);
			} else {
				synchronized (outLock) {
					out.writeBytes("--0plm(Micro-Web:Server-Push:Boundary-String)1qaz");
					out.writeBytes("\r\n");
					pushCommentText((MPEG4VideoData) data);
				}
			}

			timestampOfLastImageServed = indexPosition.getTimestamp();

			// indexOf matches the boxed channel number, and remove(int) then removes by position.
			final int pos = this.cameraQueue.indexOf(indexPosition.getChannel());
			final int camera = this.cameraQueue.remove(pos);
			this.cameraQueue.addLast(camera);
		}

		private boolean channelNeedsIFrame(final int channel) {
			return (pendingIFrames & (1L << (channel - 1))) != 0L;
		}

		/**
		 * Writes the server's unavailable image as a JPEG part; it reaches the client when run
		 * closes, and so flushes, the stream. A null image writes nothing.
		 */
		private void pushFailureImage(final long cameraMask) throws IOException {
			final byte[] JPEG = server.getUnavailableImage(cameraMask);

			if (JPEG != null) {
				synchronized (outLock) {
					out.writeBytes("HTTP/1.0 200 Document follows");
					out.writeBytes("\r\n");
					out.writeBytes("Server: ADH-Web");
					out.writeBytes("\r\n");
					out.writeBytes("Content-type: ");
					out.writeBytes("image/jpeg");
					out.writeBytes("\r\n");
					out.writeBytes("Content-length: ");
					out.writeBytes(Integer.toString(JPEG.length));
					out.writeBytes("\r\n");
					out.writeBytes("\r\n");
					out.write(JPEG);
					out.writeBytes("\r\n");
					out.writeBytes("\r\n");
				}
			}

		}

		/**
		 * Widens a low-bit mask one bit at a time until it catches a set bit. Example: 0b1100
		 * gives 0 at bits 0 and 1, then 0b0100. A zero mask returns 0 after 64 steps.
		 */
		private long unsetAllButFirstBitIn(long mask) {
			final int startBit = 0;
			long result = 0L;
			long andMask = 0L;

			for (int i = startBit; result == 0L && i < 64; i++) {
				andMask |= 1L << i;
				result = mask & andMask;
			}

			return result;
		}
		
		/**
		 * Double-checked lazy creation; the volatile field makes the new instance visible to other
		 * threads.
		 */
		TimingContext getTimingContext() {
			if (_timingContext == null) {
				synchronized (this) {
					if (_timingContext == null) {
						_timingContext = new TimingContext();
					}
				}
			}
			return _timingContext;
		}

	}
	
	/**
	 * Plays one audio channel from a start time clamped to the data range, sleeping to keep
	 * real-time pace. It stops when its records run out or when VideoTask.run clears keepPushing.
	 */
	private class AudioTask implements Runnable {

		boolean keepPushing = true;
		long channelMask;
		MasterIndexFile.Record indexPosition;
		private volatile TimingContext _timingContext;
		private final long audmask;
			
		AudioTask(long startTime, boolean localTime, final int channel, final long seq, final long audmask) throws IOException {
			this.audmask = audmask;
			audioCodec = new ADPCMCodec();
			
			// Channel 1 maps to bit 0.
			this.channelMask = 1L << (channel - 1);
						
			if (localTime) {
				startTime -= ReplayContext.this.masterIndex.getFirstUTCOffset();
			}
			
			if (startTime < masterIndex.getFirstDataTime()) {
				startTime = masterIndex.getFirstDataTime();
			} else if (startTime > masterIndex.getLastDataTime()) {
				startTime = masterIndex.getLastDataTime();
			}
				
			// The first search combines seq with the channel bit. The int cast keeps only the low
			// 32 bits before adjustAudioMask spreads them.
			indexPosition = ReplayContext.this.masterIndex.get(PartitionFile.DATATYPE_AUDIO, adjustAudioMask((int) (seq | channelMask)), startTime);
			
			// When the index has audio bits above the lowest two and an audmask was supplied,
			// audmask replaces the single-channel mask for later searches.
			if (masterIndex.getAudioBitmask() > 3L && audmask != 0L) {
				channelMask = audmask;
			}
			
			// Retries without the seq bits.
			if (indexPosition == null) {
				indexPosition = ReplayContext.this.masterIndex.get(PartitionFile.DATATYPE_AUDIO, adjustAudioMask((int) channelMask), startTime);
			}
		}
	
		/**
		 * When feature bit 0 is clear, the mask moves to the upper 32 bits if audmask exceeds 3,
		 * and otherwise fills both halves: mask 1 with audmask 1 gives 0x100000001.
		 */
		private long adjustAudioMask(final int mask) {
			if ((VariableCGI.getAudFeatures(audmask) & 1) == 0) {
				return (audmask > 3L ? (long) mask << 32 : mask | (long) mask << 32);
			}
			return mask;
		}
		
		public void run() {

			// Nothing is sent if there is no start record or the thread was already interrupted.
			if (indexPosition == null || Thread.interrupted()) {
				return;
			}
			
			try {
				
				getTimingContext().setRealStartTime();
				getTimingContext().setDataStartTime(indexPosition.getTimestamp());
				
				do {
					final AudioData audioData = (AudioData) masterIndex.getEntryData(indexPosition);		

					if (audioData != null) {
						synchronized (outLock) {
							out.writeBytes("--0plm(Micro-Web:Server-Push:Boundary-String)1qaz");
							out.writeBytes("\r\n");
							pushData(audioData);
						}
					} else {
						Logger.getLogger(getClass()).error("Unable to read audio data from file: "+indexPosition.getAbsolutePath());
					}
							
					indexPosition = ReplayContext.this.masterIndex.getNext(PartitionFile.DATATYPE_AUDIO, adjustAudioMask((int) channelMask), indexPosition, false);
						
					if (indexPosition != null) {
						// How far the next record lies ahead of the real-time schedule. A gap over
						// 5 s resets the timing instead of waiting through it. Example: next
						// record 2000 ms into the data with 1500 ms elapsed sleeps 500 ms.
						final long timeDelta = getTimingContext().getDataElapsedTimeTo(indexPosition.getTimestamp()) - getTimingContext().getTargetElapsedTime();
						if (timeDelta > 5000L) {
							getTimingContext().setRealStartTime();
							getTimingContext().setDataStartTime(indexPosition.getTimestamp());
						} else {
							if (timeDelta > TimingContext.getShortestSleepTime()) {	
								try {
									Thread.sleep(timeDelta);
								} catch (final InterruptedException ignored) {
								}
							}
						}
					}
				} while (this.keepPushing && indexPosition != null);
				
			} catch (final IOException ex) {
				// Only this exact message is not logged.
				if (!ex.getMessage().equals("Software caused connection abort: socket write error")) {
					Logger.getLogger(getClass()).error("", ex);
				}
			} catch (final FileCorruptException e) {
				// Rethrown unchecked, which ends the audio thread.
				throw new RuntimeException(e);
			}
		}
		
		private TimingContext getTimingContext() {
			if (this._timingContext == null) {
				synchronized (this) {
					if (this._timingContext == null) {
						this._timingContext = new TimingContext();
						// Audio always plays at normal speed, whatever speed the video uses.
						this._timingContext.setSpeedMultiplier(1);
					}
				}
			}
			return this._timingContext;
		}
		
	}
}
