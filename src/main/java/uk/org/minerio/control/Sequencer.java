/*
 * Plays a list of presets one after another, each held for its dwell time and optionally repeated,
 * and reports what is playing to property-change listeners. initialiseSequence builds one
 * SequenceTask per preset, whose start delay is the sum of the earlier dwell times, and adds a
 * TerminatorTask when not looping; executeSequence then has each task schedule its timers. A
 * preset's start task takes the shared one-permit semaphore and starts a one-second progress
 * ticker, and its end task gives the permit back, so a preset waits for the previous one to end
 * before it shows. pause, stop and resume act on every task in the list, and each status change is
 * published through the PropertyFirer.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.NonNegativeLong;

public final class Sequencer implements Runnable {

	/**
	 * Messages come from a resource bundle named after this class, so a missing bundle or key
	 * makes class initialisation fail.
	 */
	private static final ResourceBundle resources = ResourceBundle.getBundle(Sequencer.class.getName());
	private final static String PRESET_DIR_ERROR = resources.getString("PresetDIRError");
	private final static String SEQUENCE_FILE_ERROR = resources.getString("SequenceFileError");
	private final static long TIMER_RESOLUTION = 1000;
	/**
	 * The terminator fires one timer resolution step (1000 ms) after the end of the whole
	 * sequence.
	 */
	private final static long TERMINATOR_DELTA = TIMER_RESOLUTION;
	/**
	 * Tasks in the order executeSequence runs them: one per preset, in sequence order, then the
	 * terminator if there is one. el is filled alongside it in the same order and cleared with it.
	 */
	private final List<Task> stl = Collections.synchronizedList(new ArrayList<Task>());
	private final List<Executor> el = Collections.synchronizedList(new ArrayList<Executor>());
	private TerminatorTask _terminatorTask;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Last status set through setStatus; run reads it to decide whether the tasks must be rebuilt
	 * first.
	 */
	private SequencerControl.SequencerStatus _status;
	private Executor _terminator;
	/**
	 * This single fair permit is taken by a preset's start task and given back by its end task, so
	 * a start waits until the previous preset has ended. SequenceTask.stop releases the permit
	 * only while its preset holds it.
	 */
	private final Semaphore mySem = new Semaphore(1, true);
	private File _sequenceFile;
	private String _sequenceFileName;
	private String _presetDirectoryName;
	/**
	 * Cached sum of dwell times in milliseconds; zero means it has not been computed since the
	 * last reset.
	 */
	private long _period;
	private final PropertyFirer firer = PropertyFirers.getInstance(pcs);

	private String getLastSequenceId()
	{
		synchronized (_lastSequenceId)
		{
			return _lastSequenceId;
		}
	}

	private void setLastSequenceId(String lastActiveSequence)
	{
		synchronized (_lastSequenceId)
		{
			_lastSequenceId = lastActiveSequence;
		}
	}

	/**
	 * Id of the preset whose start task ran most recently; a progress ticker publishes only while
	 * this matches its own preset's id.
	 */
	private String _lastSequenceId = new String();

	private final static Object liveSyncObject = new Object();
	/**
	 * Static, so the flag is shared by every Sequencer instance: it is set after run has scheduled
	 * all tasks and cleared by stop.
	 */
	private static boolean _isLive = false;

	public static boolean isLive()
	{
		synchronized (liveSyncObject)
		{
			return _isLive;
		}
	}

	private void setIsLive(boolean live)
	{
		synchronized (liveSyncObject)
		{
			_isLive = live;
		}
	}

	public Sequencer()
	{
		setStatus(SequencerControl.SequencerStatus.NEW);
	}

	/**
	 * A null name clears the directory, so the sequence file is then resolved against the working
	 * directory; a non-null name must exist or nothing is changed.
	 */
	public void setPresetDirectoryName(String dName) throws FileNotFoundException {
		if (dName != null && !new File(dName).exists()) {
			throw new FileNotFoundException(PRESET_DIR_ERROR);
		}
		_presetDirectoryName = dName;
		Sequence.setDirectoryName(dName);
	}

	/**
	 * The cached file is dropped first so getSequenceFile resolves the new name against the
	 * current directory. The stored name is replaced even when the file is missing, but Sequence
	 * is told of it, and the id is published, only when it exists.
	 */
	public void setSequenceFilename(String fName) throws FileNotFoundException {

		if (fName == null) {
			throw new NullPointerException(SEQUENCE_FILE_ERROR);
		}
		_sequenceFileName = fName;
		_sequenceFile = null;

		if (!getSequenceFile().exists()) {
			throw new FileNotFoundException(SEQUENCE_FILE_ERROR);
		}
		Sequence.setFileName(fName);
		SequencerProperties.id.changed(firer, null, getSequenceFileId());
	}

	public static void clearSequence() {
		Sequence.getInstance().resetSequence();
	}

	public static void saveSequence(String fileName) throws FileNotFoundException {
		Sequence.getInstance().saveSequence(fileName);
	}

	public List<Sequence.Preset> loadSequence() throws FileNotFoundException {
		return Sequence.getInstance().loadSequence(getSequenceFile());
	}

	/**
	 * Passes a copy, so later changes to the caller's list do not reach the stored sequence.
	 */
	public static void setSequence(List<Sequence.Preset> sequence) {
		Sequence.setSequence(new ArrayList<Sequence.Preset>(sequence));
	}

	public static void setLooping(boolean loop)
	{
		Sequence.setLooping(loop);
	}

	/**
	 * Returns at once; run executes on a new thread, so the RUN status is published from that
	 * thread.
	 */
	public void start() {
		(new ThreadPerTaskExecutor()).execute(this);
	}

	public void stop() {
		stopSequence();
	}

	public void pause() {
		pauseSequence();
	}

	public void resume() {
		resumeSequence();
	}

	/**
	 * A run that follows initialise reuses the tasks built there; after STOP, PAUSE or any other
	 * status the tasks are rebuilt from the current sequence. The live flag is set only once all
	 * tasks are scheduled.
	 */
	@Override
	public void run() {
		if (_status != SequencerControl.SequencerStatus.INIT) {
			initialiseSequence();
		}
		runSequence();
		setIsLive(true);
	}

	public static boolean isLooping()
	{
		return Sequence.isLooping();
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	public SequencerControl.SequencerStatus getStatus()
	{
		return this._status;
	}

	public void initialise() {
		initialiseSequence();
	}

	private void runSequence() {
		executeSequence();
	}

	private void stopSequence() {
		terminateSequence();
		setIsLive(false);
	}

	public void setStatus(SequencerControl.SequencerStatus s) {
		_status = s;
		SequencerProperties.status.changed(firer, null, _status);
	}

	/**
	 * Takes the name up to its first dot, e.g. "tour.ops" gives "tour", "a.b.ops" gives "a", and a
	 * name with no dot is returned whole. The file name must already be set.
	 */
	private String getSequenceFileId() {
		int i;
		i = _sequenceFileName.indexOf('.');
		int index = ((i == -1) ? _sequenceFileName.length() : i);
		return _sequenceFileName.substring(0, index);
	}

	/**
	 * The file is resolved once per file name and cached, so later changes to the directory do not
	 * change it.
	 */
	public File getSequenceFile() {
		if (_sequenceFile == null) {
			_sequenceFile = ((_presetDirectoryName == null) ? new File(_sequenceFileName) : new File(_presetDirectoryName, _sequenceFileName));
		}
		return _sequenceFile;
	}

	public static List<Sequence.Preset> getSequence() {
		return Sequence.getSequence();
	}

	/**
	 * The sum of all dwell times, computed once per initialisation and cached, e.g. dwells 10000 and 20000 give
	 * 30000. Zero means "not computed", so an empty sequence is summed again on every call.
	 */
	private long getRepeatPeriod() {
		if (_period == 0) {
			for (Sequence.Preset p : getSequence()) {
				_period += p.getDTMilliseconds();
			}
		}
		return _period;
	}

	/**
	 * Created once per initialisation with a delay of period + 1000, e.g. 31000 ms for a 30000 ms
	 * sequence. Later sequence changes take effect at the next initialisation.
	 */
	private TerminatorTask getTerminatorTask() {
		if (_terminatorTask == null) {
			_terminatorTask = new TerminatorTask((getRepeatPeriod() + TERMINATOR_DELTA), "1");
		}
		return _terminatorTask;
	}

	private Executor getTerminator() {
		if (_terminator == null) {
			_terminator = new ThreadPerTaskExecutor();
		}
		return _terminator;
	}

	/**
	 * Existing tasks are paused before the lists are cleared, which shuts down their schedulers
	 * and gives back any permit a preset still holds. The period and terminator are cleared so
	 * they are recomputed from the current sequence.
	 */
	private void resetSequence() {
		SequencerProperties.progress.changed(firer, null, 0);
		for (Task st : stl) {
			st.pause();
		}
		stl.clear();
		el.clear();
		_period = 0;
		_terminatorTask = null;
	}

	/**
	 * Delays accumulate over the dwell times: with dwells 10000 and 20000 ms the first task starts
	 * at 0 and the second at 10000, both repeat every 30000 ms when looping, and otherwise the
	 * terminator fires at 31000 ms.
	 */
	private void initialiseSequence() {
		resetSequence();
		int index;
		index = 0;
		NonNegativeLong delay = NonNegativeLong.zero;
		for (Sequence.Preset p : getSequence()) {
			// Each preset's path is overwritten with this sequencer's directory before its file is
			// built.
			p.setPresetPathName(_presetDirectoryName);
			File pf = new File(p.getPresetPathName(), p.getPresetFileName());
			// index++ gives each task its zero-based position, which the start task publishes as
			// the index property.
			SequenceTask st = new SequenceTask(pf, p.getID(), index++, delay, p.getDTMilliseconds(), getRepeatPeriod(), isLooping());
			Executor te = new ThreadPerTaskExecutor();
			stl.add(st);
			el.add(te);
			delay = delay.plus(p.getDTMilliseconds());
		}
		// Only a non-looping sequence gets a terminator, appended after all presets.
		if (!isLooping()) {
			stl.add(getTerminatorTask());
			el.add(getTerminator());
		}
		setStatus(SequencerControl.SequencerStatus.INIT);
	}

	private void executeSequence() {
		int i = 0;
		// Each task's run only schedules timers and returns, so this loop ends quickly and RUN is
		// published before the first preset starts.
		for (Task e : stl) {
			e.run();
		}
		setStatus(SequencerControl.SequencerStatus.RUN);
	}

	/**
	 * The preset tasks are stopped before the terminator, so their permits are back when its stop
	 * takes one; that stop publishes TERMINATE, and STOP follows.
	 */
	private void terminateSequence() {
		for (Task st : stl) {
			st.stop();
		}
		setStatus(SequencerControl.SequencerStatus.STOP);
	}

	/**
	 * Pauses every task, then resets the shown preset id to "1" and progress to 0 before publishing
	 * PAUSE.
	 */
	private void pauseSequence() {
		for (Task st : stl) {
			st.pause();
		}
		SequencerProperties.presetId.changed(firer, null, "1");
		SequencerProperties.progress.changed(firer, null, 0);
		setStatus(SequencerControl.SequencerStatus.PAUSE);
	}

	/**
	 * Each SequenceTask builds a new scheduler and schedules again from its original delay, so
	 * timing restarts relative to this call. The terminator's pause and resume do nothing, so its
	 * timer is not affected.
	 */
	private void resumeSequence() {
		for (Task st : stl) {
			st.resume();
		}
		setStatus(SequencerControl.SequencerStatus.RUN);
	}

	/**
	 * Blocks until the single permit is free; if the thread is interrupted the error is logged and
	 * the method returns without a permit.
	 */
	private void getLock() {
		try {
			mySem.acquire();
		} catch (InterruptedException ex) {
			MineRioLog.logError(Sequencer.class, SequencerControl.SequencerErrorCodes.SEQUENCE_SEMAPHORE_LOCK.getMessage(), ex);
		}
	}

	private void releaseLock() {
		mySem.release();
	}

	public static Option<File> getFile() {
		return Sequence.getInstance().getFile();
	}

	/**
	 * Lets the sequencer run, stop, pause and resume preset tasks and the terminator in one loop.
	 */
	interface Task extends Runnable
	{
		void stop();

		void pause();

		void resume();

		String getId();
	}

	/**
	 * Each call starts a new, unpooled thread.
	 */
	final static class ThreadPerTaskExecutor implements Executor {
		@Override
		public void execute(Runnable r) {
			(new Thread(r)).start();
		}
	}

	/**
	 * Runs one preset on its own three-thread scheduler. Its start, end and status timer tasks are
	 * created on first use and dropped on stop, so each run after a stop gets fresh ones.
	 */
	final class SequenceTask implements Task
	{
		private final File presetFile;
		private Timer pst;
		private Timer pet;
		private Timer pstat;
		private PresetTimerStartTask pstt;
		private PresetTimerEndTask pett;
		private PresetStatusTask pstatt;
		public final String id;
		private final int index;
		private final long duration;
		private final long period;
		private NonNegativeLong delay;
		private final boolean periodic;
		private Integer statusCounter = 1;
		private ScheduledExecutorService scheduler;
		/**
		 * True while this preset holds the permit; it is read and cleared only inside a lock on
		 * mySem, so the end task and stop give back at most one permit between them.
		 */
		private volatile boolean locked;
		private ScheduledFuture<?> statusFuture;

		SequenceTask(File presetFile, String id, int index, NonNegativeLong delay, long dwellTime, long repeatTime, boolean repeat)
		{
			this.presetFile = presetFile;
			this.id = id;
			this.index = index;
			this.delay = delay;
			this.duration = dwellTime;
			this.period = repeatTime;
			this.periodic = repeat;
			this.scheduler = Executors.newScheduledThreadPool(3);
		}

		public void run()
		{
			runTask();
		}

		/**
		 * shutdownNow interrupts running timer tasks before the permit is returned. The scheduler
		 * must have terminated before the tasks are cancelled and dropped, which is why the wait
		 * comes between them.
		 */
		public void stop()
		{
			synchronized (scheduler)
			{
				scheduler.shutdownNow();
				synchronized (mySem)
				{
					if (locked)
					{
						locked = false;
						releaseLock();
					}
				}
				waitSchedulerTermination();
				freeTimerStartTask();
				freeTimerStatusTask();
				freeTimerEndTask();
			}
		}

		private PresetTimerStartTask getTimerStartTask()
		{
			if (pstt == null)
			{
				pstt = new PresetTimerStartTask(id);
			}
			return pstt;
		}

		private void freeTimerStartTask()
		{
			if (null != pstt)
			{
				getTimerStartTask().cancel();
				pstt = null;
			}
		}

		private PresetStatusTask getTimerStatusTask()
		{
			if (pstatt == null)
			{
				pstatt = new PresetStatusTask();
			}
			return pstatt;
		}

		private void freeTimerStatusTask()
		{
			if (pstatt != null)
			{
				getTimerStatusTask().cancel();
				if (statusFuture != null)
				{
					statusFuture.cancel(false);
				}
				pstatt = null;
			}
		}

		private PresetTimerEndTask getTimerEndTask()
		{
			if (pett == null)
			{
				pett = new PresetTimerEndTask();
			}
			return pett;
		}

		private void freeTimerEndTask()
		{
			if (pett != null)
			{
				getTimerEndTask().cancel();
				pett = null;
			}
		}

		/**
		 * Periodic tasks run at a fixed rate; the status task's future is kept so
		 * freeTimerStatusTask can cancel it. An IllegalStateException is logged at debug level and
		 * the task is left unscheduled.
		 */
		private void setTimerTask(TimerTask tt, NonNegativeLong delay, long period, boolean periodic)
		{
			synchronized (scheduler)
			{
				try
				{
					if (periodic)
					{
						ScheduledFuture<?> f = scheduler.scheduleAtFixedRate(tt, delay.longValue(), period, TimeUnit.MILLISECONDS);
						if (tt instanceof PresetStatusTask)
						{
							statusFuture = f;
						}
					} else
					{
						scheduler.schedule(tt, delay.longValue(), TimeUnit.MILLISECONDS);
					}
				} catch (IllegalStateException ex)
				{
					MineRioLog.logDebug(Sequencer.class, "Timers already cancelled", ex);
				}
			}
		}

		/**
		 * The same as stop, except that an IllegalStateException is logged instead of thrown.
		 */
		@Override
		public void pause()
		{
			try
			{
				this.stop();
			} catch (IllegalStateException ex)
			{
				MineRioLog.logDebug(Sequencer.class, "Timers already cancelled" + delay, ex);
			}
		}

		/**
		 * The old scheduler must already be shut down by pause or stop, or the wait never ends. A
		 * new scheduler then gets the start and end tasks from this preset's original delay.
		 */
		@Override
		public void resume()
		{
			try
			{
				waitSchedulerTermination();
				synchronized (scheduler)
				{
					scheduler = Executors.newScheduledThreadPool(3);
					runTask();
				}
			} catch (IllegalStateException ex)
			{
				MineRioLog.logDebug(Sequencer.class, "Timers resume error :" + delay, ex);
			}
		}

		/**
		 * Waits in 3-second slices until the scheduler has terminated; an interrupt ends the wait
		 * early.
		 */
		private void waitSchedulerTermination()
		{
			synchronized (scheduler)
			{
				try
				{
					while (!scheduler.awaitTermination(3000L, TimeUnit.MILLISECONDS))
					{
					}
				} catch (InterruptedException ignored)
				{
				}
			}
		}

		@Override
		public String getId()
		{
			return id;
		}

		private int getStatusCounter()
		{
			synchronized (statusCounter)
			{
				return statusCounter;
			}
		}

		private void setStatusCounter(int statusCount)
		{
			synchronized (statusCounter)
			{
				statusCounter = statusCount;
			}
		}

		/**
		 * The start runs at delay and the end at delay plus dwell, both repeating every period
		 * when looping; e.g. delay 10000, dwell 20000 and period 30000 give starts at 10000,
		 * 40000, … and ends at 30000, 60000, ….
		 */
		private void runTask()
		{
			setTimerTask(getTimerStartTask(), delay, period, periodic);
			setTimerTask(getTimerEndTask(), delay.plus(duration), period, periodic);
		}

		private File getFileName()
		{
			return presetFile;
		}

		private int getIndex()
		{
			return index;
		}

		private int getDurationSecs()
		{
			// Integer division drops the fraction, e.g. 15500 ms gives 15.
			return (int) (duration / 1000L);
		}

		final class PresetTimerStartTask extends TimerTask
		{
			/**
			 * The progress ticker starts at once and then runs every 1000 ms, whether or not the
			 * sequence loops.
			 */
			private final NonNegativeLong updateStart = NonNegativeLong.zero;
			private static final long updatePeriod = 1000L;
			private final String id;

			PresetTimerStartTask(String id)
			{
				this.id = id;
			}

			private void setDisplayParameters()
			{
				SequencerProperties.presetId.changed(firer, null, id);
				setLastSequenceId(id);
				SequencerProperties.preset.changed(firer, null, getFileName());
				SequencerProperties.index.changed(firer, null, getIndex());
				SequencerProperties.min.changed(firer, null, 0);
				SequencerProperties.max.changed(firer, null, getDurationSecs());
			}

			private void setDisplayTimer()
			{
				setTimerTask(getTimerStatusTask(), updateStart, updatePeriod, true);
			}

			/**
			 * Blocks until the previous preset's end task gives back the permit, so presets never
			 * overlap. The permit is recorded as held only while the scheduler is still running.
			 * Runtime exceptions go to the thread's uncaught handler, because a periodic task that
			 * throws on a scheduled executor is not run again.
			 */
			@Override
			public void run()
			{
				try
				{
					getLock();
					locked = !scheduler.isShutdown();
					setDisplayTimer();
					setDisplayParameters();
				} catch (RuntimeException e)
				{
					Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}

		/**
		 * Gives back the permit if this preset holds it, which lets the next start task proceed,
		 * and stops the progress ticker.
		 */
		final class PresetTimerEndTask extends TimerTask
		{
			public void run()
			{
				try
				{
					synchronized (mySem)
					{
						if (locked)
						{
							locked = false;
							releaseLock();
						}
					}
					freeTimerStatusTask();
				} catch (RuntimeException e)
				{
					Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}

		/**
		 * i counts ticks from 1 and is published as progress while this preset is the last one
		 * started. Once it passes the dwell in seconds, or the status is PAUSE, the end task is
		 * run instead; e.g. a 20000 ms dwell publishes 1 to 20 and ends on the 21st tick. A fresh
		 * ticker, and so a fresh count, is made at each start.
		 */
		final class PresetStatusTask extends TimerTask
		{
			Integer i = 1;

			public void run()
			{
				try
				{
					if ((getStatus() == SequencerControl.SequencerStatus.PAUSE) || (i > getDurationSecs()))
					{
						scheduler.execute(getTimerEndTask());
					} else
					{
						if ((getLastSequenceId().compareTo(id)) == 0)
						{
							SequencerProperties.progress.changed(firer, null, i++);
						}
					}
				} catch (RuntimeException e)
				{
					Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		}
	}

	/**
	 * Schedules a single java.util.Timer callback that publishes TERMINATE after the sequence has
	 * run once.
	 */
	private final class TerminatorTask implements Task
	{
		private Timer t;
		private TerminatorTimerTask tt;
		private final long delay;
		public final String id;

		TerminatorTask(long delay, String id)
		{
			this.delay = delay;
			this.id = id;
		}

		private Timer getTimer()
		{
			if (t == null)
			{
				t = new Timer();
			}
			return t;
		}

		private TerminatorTimerTask getTimerTask()
		{
			if (tt == null)
			{
				tt = new TerminatorTimerTask();
			}
			return tt;
		}

		/**
		 * Scheduling the same TimerTask twice throws IllegalStateException, so a second run
		 * without reinitialising logs an error and schedules nothing.
		 */
		private void setTimerTask(Timer t, TimerTask tt, long delay)
		{
			try
			{
				t.schedule(tt, delay);
			} catch (IllegalStateException wasAlreadyScheduled)
			{
				MineRioLog.logError(Sequencer.class, wasAlreadyScheduled.getMessage(), wasAlreadyScheduled);
			}
		}

		public void run()
		{
			setTimerTask(getTimer(), getTimerTask(), delay);
		}

		private final class TerminatorTimerTask extends TimerTask
		{
			public void run()
			{
				stop();
			}
		}

		/**
		 * Takes the permit so TERMINATE is not published while a preset still holds it, then gives
		 * it back at once.
		 */
		public void stop()
		{

			try
			{
				getLock();
				SequencerProperties.status.changed(firer, null, SequencerControl.SequencerStatus.TERMINATE);
				releaseLock();
			} catch (RuntimeException e)
			{
				Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			}
		}

		/**
		 * Empty, so a pause leaves the terminator's timer running.
		 */
		@Override
		public void pause()
		{
		}

		@Override
		public void resume()
		{
		}

		@Override
		public String getId()
		{
			return id;
		}
	}
}
