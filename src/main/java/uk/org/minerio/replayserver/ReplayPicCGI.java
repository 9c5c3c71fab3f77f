/*
 * Serves one replay request on its own thread. The constructor parses the ampersand-separated
 * query into playback settings and takes a replay context from the pool for the request's ID. run
 * then maps those settings to a mode and pace, creates the video task and, when allowed, an audio
 * task, and hands the socket to the context's server push. All parsing finishes in the
 * constructor, so every field is set before run reads it; parameter names match case-insensitively
 * by prefix, and unknown ones are ignored.
 */
package uk.org.minerio.replayserver;

import fj.data.Option;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.util.StringTokenizer;

import static fj.data.Option.some;
import static uk.org.minerio.util.JulianDateConverter.convertFromString;
import static uk.org.minerio.util.Strings.equalsIgnoreCase;

/**
 * ReplayPicCGI Provides a replay to one, or more cameras
 * 
 */

class ReplayPicCGI extends Thread {
	private static final String ID = "ID=";
	private static final String CAMERA = "CAM=";
	private static final String SEQUENCE = "SEQ=";
	private static final String TIME = "TIME=";
	private static final String LOCAL = "LOCAL=";
	private static final String FIELDS = "FIELDS=";
	private static final String DURATION = "DURATION=";
	private static final String FFMULT = "FFMULT=";
	private static final String AUDIO = "AUDIO=";
	private static final String CONTROL = "CONTROL=";
	private static final String PLAY = "PLAY";
	private static final String FFWD = "FFWD";
	private static final String RWND = "RWND";
	private static final String STOP = "STOP";
	private static final String PFRAMES = "PFRAMES=";
	private static final String AUDMASK = "AUDMASK=";
	private static final String FPS = "FPS=";
	
	private final Socket client;
	private int id;
	/**
	 * Stays -1 when no TIME or LOCAL parameter yields a value, and is passed on as -1.
	 */
	private long time = -1;
	private boolean localTime;
	/**
	 * Camera bit mask, where camera n is bit n-1; zero means no camera has been chosen yet.
	 */
	private long seq;
	private String control = ReplayPicCGI.STOP;
	private int fields;
	private int duration;
	private int ffmult;
	private int audio;
	private final ReplayContext context;
	
	private boolean pframes;
	private long audmask;
	private int fps;

	ReplayPicCGI(ThreadGroup threadGroup, String cgi, Socket client, ReplayContextPool contexts) {
		super(threadGroup, client.getInetAddress().toString() + '-' + cgi);
		this.client = client;
		context = parseCGI(cgi, contexts);	
	}

	@Override
	public void run() {
		// No replay context is free for a new id: the client gets the 404 the server answers any
		// request it cannot serve with.
		if(context == null) {
			ReplayServerThread.returnError404(client);
			return;
		}
		// replay modes: 0 play, 1 fast forward, 2 rewind, 3 stop
		int mode = 0;
		// Comparing by reference works because parseCGI only ever stores one of the constant
		// instances here, never the parsed text.
		if(control == ReplayPicCGI.STOP) {
			mode = 3;
		}
		else if(control == ReplayPicCGI.RWND) {
			mode = 2;
		}
		else if(control == ReplayPicCGI.FFWD) {
			mode = 1;
		}
		
		Pace pace;
		// FPS defaults to zero when absent, which gives real-time pacing.
		if(fps == 0) {
			pace = new Realtime();
		}//fps == 0
		else {
			pace = new Fps(fps);
		}//fps != 0
		
		try {
			context.createVideoTask(time, localTime, seq, mode, ffmult, duration, fields, pframes, pace);
			if(audio > 0) {
				// Audio is added only at normal speed: plain play, or fast forward with FFMULT=1.
				// An omitted FFMULT is 0, so fast forward then gets video only.
				if(mode == 0 || (mode == 1 && ffmult == 1)) {
					context.createAudioTask(time, localTime, audio, seq, audmask);
				}	
			}
		}
		catch (IOException e) {
			// Task creation failure frees the context for later requests and answers the client
			// with a 404 before this thread ends unchecked, so server push is never started.
			context.unlock();
			ReplayServerThread.returnError404(client);
			throw new RuntimeException(e);
		}
		
		
		context.startServerPush(client, getThreadGroup());
	}	

	/**
	 * A value with colons is read as hour:minute:second:day:month:year and reordered to
	 * day:month:year:hour:minute:second:000 for the converter, so 10:20:30:4:5:6 becomes
	 * 4:5:6:10:20:30:000. Fewer than six fields makes nextToken throw.
	 */
	private static Option<Long> extractTimeFromParam(String param) {
		if (param.contains(":")) {
			StringTokenizer values = new StringTokenizer(param, ":");
			String hour = values.nextToken();
			String minute = values.nextToken();
			String second = values.nextToken();
			String day = values.nextToken();
			String month = values.nextToken();
			String year = values.nextToken();
			StringBuilder datetime = new StringBuilder();
			datetime.append(day);
			datetime.append(':');
			datetime.append(month);
			datetime.append(':');
			datetime.append(year);
			datetime.append(':');
			datetime.append(hour);
			datetime.append(':');
			datetime.append(minute);
			datetime.append(':');
			datetime.append(second);
			datetime.append(":000"); // append mS
			return convertFromString(datetime.toString());
			
		}//if contains : (time is set)
		else {
			// Without colons the value is whole seconds, so 90 gives 90000 ms.
			return some(1000l * Integer.parseInt(param));
		}//else contains : (time is set)
	}

	private ReplayContext parseCGI(String cgi, ReplayContextPool contexts) {
		// A first pass finds ID anywhere in the query, whatever the parameter order; a later ID
		// overrides an earlier one. The context is taken only once every setting has been read.
		StringTokenizer idParams = new StringTokenizer(cgi, "&");
		
		while(idParams.hasMoreTokens()) {
			String param = idParams.nextToken();
			
			if(param.length() > ID.length() && equalsIgnoreCase(param.substring(0, ID.length()), ID)) {
				id = Integer.parseInt(param.substring(ID.length()));
			}
		}
		
		StringTokenizer settings = new StringTokenizer(cgi, "&");
		
		while(settings.hasMoreTokens()) {
			String param = settings.nextToken();
			if(matches(param, CAMERA)) {
				// CAM only applies while seq is still zero. The first valid CAM wins, and a
				// positive SEQ overrides it whatever the order.
				if(seq == 0) {
					int camera = Integer.parseInt(param.substring(CAMERA.length()));
					if(camera > 0 && camera <= 64) {
						// Camera 3 gives 1 shifted by 2, which is 4. Camera 64 sets bit 63, which
						// longValue turns into a negative long. Cameras outside 1 to 64 are
						// ignored.
						seq = BigInteger.valueOf(1).shiftLeft(camera - 1).longValue();
					}
				}
			}
			else if(matches(param, SEQUENCE)) {
				// SEQ is hexadecimal, so ff gives 255. longValue keeps only the low 64 bits, and
				// results that are not positive leave seq unchanged.
				long newSeq = new BigInteger(param.substring(SEQUENCE.length()), 16).longValue();
				if(newSeq > 0) {
					seq = newSeq;
				}
			} else if(matches(param, AUDMASK)) {
				audmask = new BigInteger(param.substring(AUDMASK.length()), 16).longValue();
			} else if(matches(param, TIME)) {
				Option<Long> t = extractTimeFromParam(param.substring(TIME.length()));
				// The loop body runs only when the Option holds a value. An empty result keeps the
				// earlier time.
				for(long newTime : t) {
					time = newTime;
				}
			}
			else if(matches(param, LOCAL)) {
				Option<Long> t = extractTimeFromParam(param.substring(LOCAL.length()));
				for(long newTime : t) {
					time = newTime;
					// A later TIME replaces the time but does not reset this flag.
					localTime = true;
				}
			}
			else if(matches(param, CONTROL)) {
				param = param.substring(CONTROL.length());
				if (equalsIgnoreCase(param, PLAY)) {
					control = PLAY;
				}
				else if (equalsIgnoreCase(param, FFWD)) {
					control = FFWD;
				}
				else if (equalsIgnoreCase(param, RWND)) {
					control = RWND;
				}
				else {
					// Any unrecognised CONTROL value means stop.
					control = STOP;
				}
			}
			else if(matches(param, FIELDS)) {
				fields = Integer.parseInt(param.substring(FIELDS.length()));
			}
			else if(matches(param, DURATION)) {
				duration = Integer.parseInt(param.substring(DURATION.length()));
			}
			else if(matches(param, FFMULT)) {
				ffmult = Integer.parseInt(param.substring(FFMULT.length()));
			}
			else if(matches(param, AUDIO)) {
				audio = Integer.parseInt(param.substring(AUDIO.length()));
			}
			else if(matches(param, PFRAMES)) {
				// Only "on" enables it, ignoring case and surrounding spaces.
				pframes = equalsIgnoreCase(param.substring(PFRAMES.length()).trim(), "on");
			}
			else if(matches(param, FPS)) {
				fps = Integer.parseInt(param.substring(FPS.length()));
			}
		}
		// run treats a null result as no context available.
		return contexts.getContextFor(id);
	}
	
	/**
	 * At least one character must follow the prefix, so a bare "FPS=" is skipped rather than
	 * parsed as empty.
	 */
	private static boolean matches(String param, String against) {
		return param.length() > against.length() && equalsIgnoreCase(param.substring(0, against.length()), against);
	}
}
