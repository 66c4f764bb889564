/*
 * Tracks whether the app is in the foreground and which activity is on top, and reports each
 * change to the ad-quality event sender. start() looks up the current activity and attaches it,
 * which registers the activity lifecycle callbacks; start() then adds a process lifecycle observer
 * and component callbacks, and an atomic flag stops each kind from being registered twice.
 * Foreground and background signals come from several places: the started-activity counter,
 * ProcessLifecycleOwner ON_START/ON_STOP, TRIM_MEMORY_UI_HIDDEN and the first attach. The
 * inForeground flag folds these repeats into single transitions. The top activity is held only
 * through a WeakReference.
 */
package com.mibefen.sdk.engine.lifecycle

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import p.haeg.adnetwork.AdEvent
import p.haeg.adnetwork.AdQualityRegistry
import p.haeg.adnetwork.FieldReader
import p.haeg.adnetwork.ScopeProvider
import p.haeg.adnetwork.ProcessStateTracker

@SuppressLint("StaticFieldLeak")
object ForegroundActivityManager {
	/**
	 * Counts activities that are started and not yet stopped; going from 0 to 1 marks a return to
	 * the foreground. attachActivity sets it to 1 on the first attach, so that activity's later
	 * stop brings it back to 0.
	 */
	private val startedActivityCount = AtomicInteger(0)
	
	/**
	 * Replaced on each resume and cleared when the activity it refers to stops or is destroyed, so
	 * get() may return null.
	 */
	private var foregroundActivityRef = WeakReference<Activity>(null)
	
	private val isAttached = AtomicBoolean(false)
	/**
	 * The first attachActivity call clears this, so seeding the counter and forcing the foreground
	 * state happen at most once.
	 */
	private val isFirstActivity = AtomicBoolean(true)
	private val inForeground = AtomicBoolean(false)
	
	/**
	 * These flags keep each listener kind registered at most once, even if start() runs again.
	 */
	private var processObserverRegistered = AtomicBoolean(false)
	private var activityCallbacksRegistered = AtomicBoolean(false)
	private var componentCallbacksRegistered = AtomicBoolean(false)
	
	val isActivityAttached: Boolean
		get() = isAttached.get()
	
	val isInForeground: Boolean
		get() = inForeground.get()
	
	/**
	 * Returns early when the app is already in the background, so the ON_STOP, last-activity-stop
	 * and UI_HIDDEN paths don't each send a background event.
	 */
	private fun moveToBackground() {
		if (!isInForeground) return
		inForeground.set(false)
		ProcessStateTracker.onBackground()
		AdQualityRegistry.getEventSender().send(AdEvent.APP_ON_BACKGROUND, true)
	}
	
	private fun moveToForeground() {
		// ON_START and the first activity start can each arrive for the same return. This guard
		// sends the foreground event once.
		if (inForeground.getAndSet(true)) return
		ProcessStateTracker.onForeground()
		AdQualityRegistry.getEventSender().send(AdEvent.APP_ON_FOREGROUND, true)
	}
	
	private fun moveToBackgroundIfNeeded() {
		if(inForeground.get()) moveToBackground()
	}
	
	/**
	 * isAttached is reset before the lookup, so after this call it is true only if FieldReader
	 * returned an activity. The process observer is added on the main dispatcher because
	 * ProcessLifecycleOwner's lifecycle accepts observers only on the main thread.
	 */
	fun start() {
		isAttached.set(false)
		ProcessStateTracker.onStart()
		val activity = FieldReader.getCurrentActivity()
		
		if (activity != null) {
			attachActivity(activity)
			ScopeProvider.lazyScope.launch(
				Dispatchers.Main
			) {
				registerProcessLifecycleObserver(activity.application)
			}
			registerComponentCallbacks(activity.application)
		} else {
			isAttached.set(false)
		}
	}
	
	/**
	 * Retries the attach when start() found no activity, then falls back to FieldReader if the
	 * weak reference has been cleared or collected.
	 */
	fun getForegroundActivity(): Activity? {
		if (!isAttached.get()) {
			FieldReader.getCurrentActivity()?.let {
				attachActivity(it)
			}
		}
		
		return foregroundActivityRef.get() ?: FieldReader.getCurrentActivity()
	}
	
	private fun registerProcessLifecycleObserver(application: Application) {
		// The flag is set before the attempt and an exception is swallowed, so a failed
		// registration is not tried again.
		if (processObserverRegistered.getAndSet(true)) return
		
		try {
			ProcessLifecycleOwner.get().lifecycle.addObserver(ProcessObserver())
		} catch (e: Exception) {
		}
	}
	
	/**
	 * Only the first attach made while in the background forces the foreground state: the count
	 * becomes 1 and one APP_ON_FOREGROUND event is sent. Later attaches only replace the
	 * reference.
	 */
	internal fun attachActivity(activity: Activity?) {
		activity?.application?.let {
			if (!activityCallbacksRegistered.getAndSet(true)) it.registerActivityLifecycleCallbacks(ActivityLifecycleListener())
		}
		
		activity?.apply {
			foregroundActivityRef = WeakReference(activity)
			isAttached.set(true)
			
			if (isFirstActivity.getAndSet(false) && !isInForeground) {
				startedActivityCount.set(1)
				moveToForeground()
			}
		}
	}
	
	class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
		
		override fun onActivityStarted(activity: Activity) {
			// Only the step from 0 to 1 calls moveToForeground; starting a second activity while
			// one is visible just raises the count to 2.
			if(startedActivityCount.getAndIncrement() == 0) moveToForeground()
		}
		
		override fun onActivityResumed(activity: Activity) {
			// The event carries the new WeakReference, not the activity itself.
			foregroundActivityRef.clear()
			foregroundActivityRef = WeakReference(activity)
			AdQualityRegistry.getEventSender().send(AdEvent.APP_ON_FOREGROUND_ACTIVITY_CHANGED, foregroundActivityRef)
		}
		
		override fun onActivityPaused(activity: Activity) {}
		
		override fun onActivityStopped(activity: Activity) {
			// The count never goes below 0. For example, going from 1 to 0 calls moveToBackground
			// unless the activity is stopping only to be recreated for a configuration change.
			val previousCount = startedActivityCount.get()
			val newCount = if (previousCount > 0) {
				startedActivityCount.decrementAndGet()
			} else {
				previousCount
			}
			AdQualityRegistry.getEventSender().send(AdEvent.APP_ON_FOREGROUND_ACTIVITY_STOPPED, WeakReference(activity))
			if (newCount == 0 && !activity.isChangingConfigurations) {
				moveToBackground()
			}
			clearActivityReference(activity)
		}
		
		override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
		
		override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
		
		override fun onActivityDestroyed(activity: Activity) {
			clearActivityReference(activity)
		}
		
		private fun clearActivityReference(activity: Activity) {
			// The identity check means stopping an activity that is no longer on top leaves the
			// newer activity's reference in place.
			if (foregroundActivityRef.get() === activity) {
				foregroundActivityRef.clear()
			}
		}
	}
	
	private class ComponentCallbacksListener : ComponentCallbacks2 {
		override fun onConfigurationChanged(configuration: Configuration) {}
		
		override fun onLowMemory() {
			notifyWillTerminate("LOW_MEMORY")
		}
		
		/**
		 * Low trim levels send a warning, and severe ones send a will-terminate event with a
		 * reason string. UI_HIDDEN moves the app to the background instead, and other levels are
		 * ignored.
		 */
		override fun onTrimMemory(level: Int) {
			when (level) {
				ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> notifyLowMemory("BACKGROUND")
				ComponentCallbacks2.TRIM_MEMORY_MODERATE -> notifyLowMemory("MODERATE")
				ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> notifyWillTerminate("MEMORY_COMPLETE")
				ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> notifyWillTerminate("MEMORY_CRITICAL")
				ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> moveToBackground()
			}
		}
	}
	
	private fun registerComponentCallbacks(application: Application) {
		if (componentCallbacksRegistered.getAndSet(true)) return
		
		try {
			application.registerComponentCallbacks(ComponentCallbacksListener())
		} catch (e: Exception) {
		}
	}
	
	private fun notifyLowMemory(level: String) {
		AdQualityRegistry.getEventSender().send(AdEvent.APP_LOW_MEMORY_WARNING, level)
	}
	
	private fun notifyWillTerminate(reason: String) {
		AdQualityRegistry.getEventSender().send(AdEvent.APP_WILL_TERMINATE, reason)
	}
	
	@Suppress("UNUSED")
	fun isAdNetworkActivity(activity: Activity?, adNetworkClassNameList: List<String>?): Boolean {
		return activity?.let {
			adNetworkClassNameList?.contains(it.javaClass.name)
		} ?: false
	}
	
	private class ProcessObserver : LifecycleEventObserver {
		override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
			when (event) {
				// If the activity counter already signalled the foreground, the getAndSet guard in
				// moveToForeground absorbs this repeat.
				Lifecycle.Event.ON_START -> moveToForeground()
				Lifecycle.Event.ON_STOP -> moveToBackgroundIfNeeded()
				else -> {}
			}
		}
	}
}
