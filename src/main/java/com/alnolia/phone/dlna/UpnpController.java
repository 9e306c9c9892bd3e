/*
 * Drives one DLNA renderer through Cling. It binds the Android UPnP service, keeps the AVTransport
 * and RenderingControl handles for the device, and sends playback, position, transport and volume
 * actions. Actions run one at a time: execute starts an action only when none is running and the
 * service is bound, and otherwise queues it, with urgent ones ahead of polls. Each action's
 * callback posts back to the handler, reports to PlaybackCallback or VolumeListener while still
 * active, then calls onActionCompleted to start the next queued action. close marks the controller
 * inactive and unbinds once nothing is running or queued, or later when the last queued action
 * completes.
 */
package com.alnolia.phone.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.alnolia.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.avtransport.callback.GetPositionInfo;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

public class UpnpController {

	private static final Logger LOG = Logger.getLogger(UpnpController.class);

	private Context context;
	private Device device;
	/**
	 * Devices seen by the service registry, kept by the registry listener below; entries are added
	 * and removed only on the handler's thread, with no duplicates.
	 */
	private ArrayList<Device> devices;
	private PlaybackCallback callback;
	private VolumeListener volumeListener;
	/**
	 * True from construction until close; results that arrive after that are no longer reported,
	 * but the queue still drains.
	 */
	private boolean active;
	private Service avTransportService;
	private AndroidUpnpService upnpService;
	private ServiceConnection serviceConnection;
	private Service renderingService;
	/**
	 * The volume asked for while the device has no rendering service; -1 means none, and a
	 * successful SetVolume resets it.
	 */
	private int pendingVolume;
	private RegistryListener registryListener;
	/**
	 * The action currently being executed. While it runs, new actions wait
	 * in the queues and are sent one by one as each action completes.
	 */
	private ActionCallback runningAction;
	/**
	 * Created on the constructing thread, so every result, registry change and queue step after a
	 * callback runs on that thread's looper.
	 */
	private Handler handler;
	/**
	 * Queued non-urgent actions: position, transport and volume queries.
	 */
	private Queue<ActionCallback> pendingActions;
	/**
	 * Queued urgent actions: seek, URI, play, pause, stop and SetVolume, which onActionCompleted
	 * drains before pendingActions. For example, while GetPositionInfo runs with GetTransportInfo
	 * queued, a pause is sent before the transport query.
	 */
	private Queue<ActionCallback> urgentActions;

	/**
	 * Binds the Cling service through the application context (close() unbinds there). Actions
	 * asked for before the service is connected wait in the queues.
	 */
	public UpnpController(Context context, Device device, PlaybackCallback callback) {
		this.context = context;
		this.device = device;
		// The callback must not be null, because results are delivered to it without a check.
		this.callback = callback;
		this.handler = new Handler();
		this.pendingActions = new LinkedList<ActionCallback>();
		this.urgentActions = new LinkedList<ActionCallback>();
		this.devices = new ArrayList<Device>();
		this.pendingVolume = -1;
		// findService gives null for a service the device lacks; setVolume checks renderingService
		// for that case.
		this.avTransportService = device.findService(new UDAServiceType("AVTransport"));
		this.renderingService = device.findService(new UDAServiceType("RenderingControl"));
		this.registryListener = new DefaultRegistryListener() {
			@Override
			public void deviceAdded(Registry registry, final Device added) {
				// Registry events are handed to the handler thread before the list is touched.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (!devices.contains(added)) {
							devices.add(added);
						}
					}
				});
			}

			@Override
			public void deviceRemoved(Registry registry, final Device removed) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						devices.remove(removed);
					}
				});
			}
		};
		this.serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				LOG.info("upnp service connected.");
				upnpService = (AndroidUpnpService) service;
				upnpService.getRegistry().addListener(registryListener);
				// Starts the first action that was queued before the bind; when one is already
				// running, its own completion moves the queue on. With empty queues after close,
				// this call unbinds instead.
				if (null == runningAction) {
					onActionCompleted();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				LOG.info("upnp service disconnected.");
				// With the service gone, upnpService is null, so new actions are queued rather
				// than sent.
				releaseUpnpService();
			}
		};
		context.getApplicationContext().bindService(new Intent(context, AndroidUpnpServiceImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
		this.active = true;
	}

	private void execute(ActionCallback action, boolean urgent) {
		// Sends at once only when idle and bound; the action becomes runningAction until its
		// callback posts onActionCompleted.
		if (null == runningAction && null != upnpService) {
			LOG.verbose("execute action. pendingActions.size={}",
					pendingActions.size());
			upnpService.getControlPoint().execute(action);
			this.runningAction = action;
		} else {
			LOG.verbose("control point is busy. pendingActions.size={}",
					pendingActions.size());
			if (urgent) {
				urgentActions.add(action);
			} else {
				pendingActions.add(action);
			}
		}
	}

	/**
	 * Urgent actions win over pending ones, and with both queues empty on a closed controller it
	 * finishes the deferred close. When called with runningAction null as the service connects, it
	 * just starts the queue.
	 */
	private void onActionCompleted() {
		LOG.verbose("action execute completed. pendingActions.size={}",
				pendingActions.size());
		this.runningAction = null;
		if (!urgentActions.isEmpty()) {
			ActionCallback action = urgentActions.poll();
			execute(action, true);
		} else if (!pendingActions.isEmpty()) {
			ActionCallback action = pendingActions.poll();
			execute(action, false);
		} else if (!this.active) {
			this.close();
		}
	}

	private void releaseUpnpService() {
		LOG.debug("clean upnp service.");
		if (null != upnpService) {
			upnpService.getRegistry().removeListener(this.registryListener);
			upnpService = null;
			LOG.info("upnp service cleaned.");
		}
	}

	/**
	 * If work is still running or queued, only active is cleared, and onActionCompleted calls
	 * close again once the queues are empty; the registry listener is removed before unbinding.
	 */
	public void close() {
		LOG.info("close.");
		if (null == runningAction && urgentActions.isEmpty()
				&& pendingActions.isEmpty()) {
			LOG.info("all actions executed.");
			this.devices.clear();
			releaseUpnpService();
			context.getApplicationContext().unbindService(serviceConnection);
		}
		active = false;
	}

	/**
	 * Not urgent, so queued playback commands go first; results go to volumeListener, if one is
	 * set, while active.
	 */
	public void getVolume(final int level) {
		GetVolume getVolume = new GetVolume(renderingService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("changeVoice failure, op={} msg={}", op, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isActive()) {
							if (null != volumeListener) {
								volumeListener.onVolumeResult(false);
							}
						}
						onActionCompleted();
					}
				});
			}

			@Override
			public void received(ActionInvocation invocation,
					final int currentVolume) {
				LOG.debug("getVoice receiver");
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (isActive()) {
							if (null != volumeListener) {
								volumeListener.onVolumeResult(true);
								volumeListener.onVolumeReceived(currentVolume);
							}
						}

						onActionCompleted();
					}
				});

			}
		};
		execute(getVolume, false);

	}

	public void setVolumeListener(VolumeListener listener) {
		this.volumeListener = listener;
	}

	public void seek(String time) {
		LOG.info("[{}]::Seek. target={}", DlnaUtils.getDeviceName(device), time);
		ActionCallback seekCallback = new Seek(avTransportService, time) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("Seek failure, op={} msg={}", op, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Results after close are dropped, but onActionCompleted still runs so the
						// queue keeps draining.
						if (active) {
							callback.onStateChanged(false);
						}
						onActionCompleted();
					}
				});
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.info("Seek success invocation={}. ", invocation);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							callback.onStateChanged(true);
						}
						onActionCompleted();
					}
				});
			}
		};
		// Urgent, so a seek runs before any queued position or transport polls.
		execute(seekCallback, true);
	}

	/**
	 * Results of SetAVTransportURI, Play, Pause and Stop, reported as seek's are.
	 */
	private void postStateChanged(final boolean success) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (active) {
					callback.onStateChanged(success);
				}
				onActionCompleted();
			}
		});
	}

	/**
	 * Urgent like seek, as are play, pause and stop, so they keep their order ahead of polls.
	 */
	public void setAVTransportURI(String uri) {
		LOG.info("[{}]::SetAVTransportURI. uri={}", DlnaUtils.getDeviceName(device), uri);
		// The URI is sent with null metadata.
		execute(new SetAVTransportURI(avTransportService, uri, null) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("SetAVTransportURI failure, op={} msg={}", op, msg);
				postStateChanged(false);
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.info("SetAVTransportURI success invocation={}. ", invocation);
				postStateChanged(true);
			}
		}, true);
	}

	public void play() {
		LOG.info("[{}]::Play.", DlnaUtils.getDeviceName(device));
		execute(new Play(avTransportService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("Play failure, op={} msg={}", op, msg);
				postStateChanged(false);
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.info("Play success invocation={}. ", invocation);
				postStateChanged(true);
			}
		}, true);
	}

	public void pause() {
		LOG.info("[{}]::Pause.", DlnaUtils.getDeviceName(device));
		execute(new Pause(avTransportService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("Pause failure, op={} msg={}", op, msg);
				postStateChanged(false);
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.info("Pause success invocation={}. ", invocation);
				postStateChanged(true);
			}
		}, true);
	}

	public void stop() {
		LOG.info("[{}]::Stop.", DlnaUtils.getDeviceName(device));
		execute(new Stop(avTransportService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("Stop failure, op={} msg={}", op, msg);
				postStateChanged(false);
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.info("Stop success invocation={}. ", invocation);
				postStateChanged(true);
			}
		}, true);
	}

	public void getPositionInfo() {
		LOG.verbose("[{}]::GetPositionInfo.", DlnaUtils.getDeviceName(device));
		GetPositionInfo getPositionInfo = new GetPositionInfo(avTransportService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("GetPositionInfo failure, op={} msg={}", op, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							callback.onPositionInfo(false, null);
						}
						onActionCompleted();
					}
				});
			}

			@Override
			public void received(ActionInvocation invocation,
					final PositionInfo info) {
				LOG.verbose("GetPositionInfo success. info.time={}/{}",
						info.getAbsTime(), info.getTrackDuration());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							callback.onPositionInfo(true, info);
						}
						onActionCompleted();
					}
				});
			}
		};
		// Queued as non-urgent, behind any pending playback commands; on failure the callback gets
		// false and null info.
		execute(getPositionInfo, false);
	}

	public void setVolume(int volume) {
		LOG.debug("setStreamVolume ={}", volume);
		// Without a rendering service no action is sent: the level is only stored in
		// pendingVolume, and no result is reported.
		if(null == renderingService){
			pendingVolume = volume;
			return;
		}
		
		SetVolume setVolume = new SetVolume(renderingService, volume){
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("changeVoice failure, op={} msg={}", op, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isActive()) {
							if (null != volumeListener) {
								volumeListener.onVolumeResult(false);
							}
						}
						onActionCompleted();
					}
				});
			}

			@Override
			public void success(ActionInvocation invocation) {
				LOG.debug("changeVoice success");
				// Cleared in the callback itself, before the result is posted to the handler.
				pendingVolume = -1;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							if (null != volumeListener) {
								volumeListener.onVolumeResult(true);
							}
						}
						onActionCompleted();
					}
				});
			}
		};
		
		// Sent as urgent, unlike getVolume.
		execute(setVolume, true);
	}

	public void getTransportInfo() {
		LOG.verbose("[{}]::GetTransportInfo.", DlnaUtils.getDeviceName(device));
		GetTransportInfo getTransportInfo = new GetTransportInfo(
				avTransportService) {
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse op,
					String msg) {
				LOG.warn("GetTransportInfo failure, op={} msg={}", op, msg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							callback.onTransportInfo(false, null);
						}
						onActionCompleted();
					}
				});
			}

			@Override
			public void received(ActionInvocation invocation,
					final TransportInfo info) {
				LOG.verbose("GetTransportInfo success. info.state={} info.status={}",
						info.getCurrentTransportState(),
						info.getCurrentTransportStatus());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (active) {
							callback.onTransportInfo(true, info);
						}
						onActionCompleted();
					}
				});
			}
		};
		// Non-urgent like getPositionInfo; it reports the renderer's transport state and status
		// through onTransportInfo.
		execute(getTransportInfo, false);
	}
	
	public boolean isActive() {
		return active;
	}

	/**
	 * Receives volume results on the handler thread; onVolumeReceived follows only a successful
	 * getVolume.
	 */
	public interface VolumeListener {
		void onVolumeResult(boolean success);

		void onVolumeReceived(int volume);

	}
}
