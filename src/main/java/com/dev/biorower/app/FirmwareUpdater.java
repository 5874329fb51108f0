/*
 * Runs a firmware update for one or two devices as a state machine kept in state and errorCode.
 * prepareTransfer or onDevicesSelected fills devices with FirmwareTarget entries, then either
 * downloads the firmware from the server (connectDevice, finished in onEvent) or, with a local
 * file, goes straight to scanning. nextDevice walks devices by currentIndex; each entry is found
 * with the dfuTask scanner or, if already scanned, handed to beginDfu, which starts the Nordic DFU
 * service. onConfirm moves on, retry resumes from the step named by errorCode, cancel tears down.
 * Most steps check state first and dispatch app event 68 after changing it.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.FirmwareDownloadRequest;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.util.IntBitSet;

import java.io.File;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

public class FirmwareUpdater extends BaseController {
	
	/**
	 * Scanner used to find the current target; its onStateChanged hook, set in the constructor,
	 * continues with onDfuConnected when it reports state 2.
	 */
	public PairingScanner dfuTask;
    public static final int 
		STATE_IDLE=1,
		STATE_CONNECTING=2,
		STATE_CONNECTED=3,
		STATE_SCANNING=4,
		STATE_DFU_CONNECTING=5,
		STATE_DFU_CONNECTED=6,
		STATE_ERROR=8,
		STATE_DFU_STARTED=7;

    public static final int
        ERR_UNKNOWN=1,
        ERR_FILE=2,
        ERR_MISSING_SESSION=3,
        ERR_INVALID_SESSION=4,
        ERR_NOT_CONNECTED=5,
        ERR_SERVER=6,
        ERR_DISCONNECTED=7,
        ERR_SSID_NOT_FOUND=8,
        ERR_DFU_START=9,
        ERR_DFU_ABORTED=10;
	
	/**
	 * Pending server download; onEvent only acts on events whose source is this same object, and
	 * reset clears it.
	 */
	PendingRequest connection;
	/**
	 * Notified by cancel to cut short the wait of up to 3 seconds started in onConfirm.
	 */
	Object lock=new Object();
	public boolean
		useSaved=false,
		dualDevice=true;
	
	public EntryList devices=new EntryList();
	/**
	 * currentIndex is set to -1 before scanning so the first nextDevice call selects entry 0.
	 */
	public int
		connectionMode,
		currentIndex,
		state,
		errorCode;
	public String statusMessage,label;
	
	public File firmwareFile;
	public FirmwareUpdater(BiorowerApp app){
		super(app);
		
		try {
			// Default download target, replaced by selectFirmware for a shipped file; if this
			// throws, the field stays null.
			firmwareFile=new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),"firmware_temp.zip");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		reset();
		
		dfuTask=new PairingScanner(app){
			@Override
			public void onStateChanged(int state){
				// onDfuConnected runs on its own thread, removes this listener, and then starts
				// DFU or records ERR_SSID_NOT_FOUND.
				if(state==2)
					new Thread(){
						public void run(){
							onDfuConnected();
						}
					}.start();
			}
		};
		
		dfuTask.devices=new EntryList();
	}
	
	private boolean startDfu(String name,String address,File firmwareFile){
		// Refuses unless beginDfu has already moved to STATE_DFU_STARTED and both name and address
		// are non-empty.
		if(state!=STATE_DFU_STARTED || TextUtils.isEmpty(name) || TextUtils.isEmpty(address))
			return false;
		else{
			// Android 8 (API 26) and later need a notification channel before the DFU service can
			// post its progress notification.
			if(Build.VERSION.SDK_INT>=26)
				DfuServiceInitiator.createDfuNotificationChannel(app.service);
			final DfuServiceInitiator starter=new DfuServiceInitiator(address)
				.setDeviceName(name)
				.setKeepBond(true); 
            
            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

            starter.setPrepareDataObjectDelay(300);

            starter.setZip(this.firmwareFile.getPath());
			starter.start(app.service, DfuService.class);
			return true;
		}
	}
	
	private void onDfuConnected(){
		app.listeners.removeListener(dfuTask);
		
		if(dfuTask.allDevicesFound()){
			state=STATE_DFU_CONNECTED;
			beginDfu();
		}else{
			errorCode=ERR_SSID_NOT_FOUND;
			state=STATE_ERROR;
		}
		app.dispatchEvent(68);
	}
	
	public void showMessage(int resId){
		setStatusMessage(app.getResources().getString(resId));
	}
	
	public void cancel(){
        app.listeners.removeListener(dfuTask);
	    dfuTask.abort();
		app.service.deviceListener.deviceConnector.restart();
		app.service.deviceListener.deviceConnector.reset();
		reset();
		// Wakes a thread waiting in onConfirm so its event is dispatched at once.
		synchronized(lock){
			lock.notify();
		}
	}
	
	/**
	 * Leaves currentIndex and firmwareFile as they are; restores STATE_IDLE, the only state
	 * prepareTransfer and onDevicesSelected accept.
	 */
	public void reset(){
		state=STATE_IDLE;
		errorCode=ERR_UNKNOWN;
		connectionMode=-1;
		devices.clear();
		connection=null;
		statusMessage="";
		label="";
	}
	
	public void setStatusMessage(String msg){
		// Ignored unless state is STATE_DFU_STARTED.
		if(state==STATE_DFU_STARTED){
			statusMessage=msg;
			app.dispatchEvent(68);
		}
	}
	
	public class FirmwareTarget extends DeviceEntry{
		FramedConnection profile;
		
		public FirmwareTarget(FramedConnection profile,String serial){
			// The serial string becomes the entry's address, which beginDfu later passes as the
			// DFU target address; rssi is -1.
			super(profile.getKey(),-1,serial);
			
			this.profile=profile;
		}
		
		/**
		 * Marked scanned with no profile, so nextDevice skips profile.send and the scanner and
		 * goes straight to beginDfu.
		 */
		public FirmwareTarget(ConnectionKey numericSerialId,BluetoothDevice device){
			super(numericSerialId,-1,device);
			scanned=true;
			profile=null;
		}
	}
	
	/**
	 * With proceed, nextDevice runs; if it ends in STATE_ERROR, for instance past the last device
	 * where it sets ERR_UNKNOWN, the dispatch waits up to 3 s on lock or until cancel notifies it.
	 */
	public void onConfirm(boolean proceed){
		if(state==STATE_DFU_STARTED){
			boolean waitNeeded=false;
			
			if(proceed){
				state=STATE_SCANNING;
				
				nextDevice();
				
				waitNeeded=state==STATE_ERROR;
			}else{
				errorCode=ERR_DFU_ABORTED;
				state=STATE_ERROR;
			}
			
			final boolean _waitNeeded=waitNeeded;
			
			new Thread(){
				public void run(){
					if(_waitNeeded)
						synchronized(lock){
							try{
								lock.wait(3000);
							}catch(Exception e){
							}
						}
					app.dispatchEvent(68);
				}
			}.start();
		}
	}
	
	@Override
	public void onEvent(IntBitSet events,Object source){
		// Reacts only to event 71 from the pending request once its request state is 3 or more: 3
		// continues to the device scan, 4 maps to ERR_SERVER, higher values to ERR_DISCONNECTED.
		if(state==STATE_CONNECTED && events.contains(71) &&
				connection!=null && connection==source &&
				connection.request.getState()>=3){
			
			switch(connection.request.getState()){
				case 3:
					state=STATE_SCANNING;
					currentIndex=-1;
					nextDevice();
					break;
				case 4:
					errorCode=ERR_SERVER;
					state=STATE_ERROR;
					break;
				default:
					errorCode=ERR_DISCONNECTED;
					state=STATE_ERROR;
					break;
			}
			
			new Thread(){
				public void run(){
					app.dispatchEvent(68);
				}
			}.start();
		}
	}
	
	/**
	 * Always takes the server-download path, since shipped is false.
	 */
	public void start3(boolean useSaved,boolean dualDevice,int connectionMode){	
		prepareTransfer(useSaved,dualDevice,false,null,connectionMode);
	}
	
	/**
	 * Runs only from STATE_IDLE. With shipped, the file at firmwarePath must exist and scanning
	 * starts directly; otherwise the server must be connected and the download comes first.
	 * useSaved adds only the primary link, checked with isSideReady; otherwise the primary and,
	 * when dualDevice, the secondary link are added, and an empty serial for either gives
	 * ERR_INVALID_SESSION.
	 */
	public void prepareTransfer(boolean useSaved,boolean dualDevice,boolean shipped,String firmwarePath,int connectionMode){
		if(state==STATE_IDLE){
			this.useSaved=useSaved;
			this.dualDevice=dualDevice;
			this.connectionMode=connectionMode;
			
			if(shipped){
				if(selectFirmware(firmwarePath)){
					if(useSaved){
						if(!app.service.deviceListener.isSideReady()){
							errorCode=ERR_MISSING_SESSION;
							state=STATE_ERROR;
						}else{
							String priSerial=AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.primaryLink.getDeviceAddress());
							if(TextUtils.isEmpty(priSerial)){
								errorCode=ERR_INVALID_SESSION;
								state=STATE_ERROR;
							}else{
								devices.add(new FirmwareTarget(app.service.deviceListener.primaryLink,priSerial));
								
								state=STATE_SCANNING;
								currentIndex=-1;
								nextDevice();
							}
						}
					}else{
						if(!app.service.deviceListener.isPrimaryReady(dualDevice)){
							errorCode=ERR_MISSING_SESSION;
							state=STATE_ERROR;
						}else{
							String priSerial=AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.primaryLink.getDeviceAddress());
							String secSerial=dualDevice?AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.secondaryLink.getDeviceAddress()):"";
							
							if(TextUtils.isEmpty(priSerial) || (dualDevice && TextUtils.isEmpty(secSerial))){
								errorCode=ERR_INVALID_SESSION;
								state=STATE_ERROR;
							}else{
								devices.add(new FirmwareTarget(app.service.deviceListener.primaryLink,priSerial));
								if(dualDevice)
									devices.add(new FirmwareTarget(app.service.deviceListener.secondaryLink,secSerial));
								
								state=STATE_SCANNING;
								currentIndex=-1;
								nextDevice();
							}
						}
					}
				}else{
					//firmware file not found
					errorCode=ERR_FILE;
					state=STATE_ERROR;
				}
			}else{
				if(app.service.serverConnection.isConnected()){
					if(useSaved){
						if(!app.service.deviceListener.isSideReady()){
							errorCode=ERR_MISSING_SESSION;
							state=STATE_ERROR;
						}else{
							String priSerial=AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.primaryLink.getDeviceAddress());
							
							if(TextUtils.isEmpty(priSerial)){
								errorCode=ERR_INVALID_SESSION;
								state=STATE_ERROR;
							}else{
								devices.add(new FirmwareTarget(app.service.deviceListener.primaryLink,priSerial));
								state=STATE_CONNECTING;
								connectDevice();
							}
						}
					}else{
						if(!app.service.deviceListener.isPrimaryReady(dualDevice)){
							errorCode=ERR_MISSING_SESSION;
							state=STATE_ERROR;
						}else{
							String priSerial=AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.primaryLink.getDeviceAddress());
							String secSerial=dualDevice?AppUtils.SerialNumbers.nextSerial(app.service.deviceListener.secondaryLink.getDeviceAddress()):"";
							
							if(TextUtils.isEmpty(priSerial) || (dualDevice && TextUtils.isEmpty(secSerial))){
								errorCode=ERR_INVALID_SESSION;
								state=STATE_ERROR;
							}else{
								devices.add(new FirmwareTarget(app.service.deviceListener.primaryLink,priSerial));
								if(dualDevice)
									devices.add(new FirmwareTarget(app.service.deviceListener.secondaryLink,secSerial));
								
								state=STATE_CONNECTING;
								connectDevice();
							}
						}
					}
				}else{ 
					//not connected
					errorCode=ERR_NOT_CONNECTED;
					state=STATE_ERROR;
				}
			}
			
			app.dispatchEvent(68);
		}
	}

	public boolean selectFirmware(String newFirmwarePath){
		firmwareFile=new File(newFirmwarePath);
		return firmwareFile.exists();
	}
	
	public void onDevicesSelected(
		ConnectionKey primarySerial,BluetoothDevice primaryDevice,
		ConnectionKey secondarySerial,BluetoothDevice secondaryDevice){
		
		// Targets built here are already scanned; a pair with a null serial or device is skipped,
		// so with both null the list is empty and nextDevice ends in ERR_UNKNOWN after the
		// download.
		if(state==STATE_IDLE){
			if(app.service.serverConnection.isConnected()){
				if(primarySerial!=null && primaryDevice!=null)
					devices.add(new FirmwareTarget(primarySerial,primaryDevice));
				
				if(secondarySerial!=null && secondaryDevice!=null)
					devices.add(new FirmwareTarget(secondarySerial,secondaryDevice));

				state=STATE_CONNECTING;
				connectDevice();
			}else{ 
				//not connected
				errorCode=ERR_NOT_CONNECTED;
				state=STATE_ERROR;
			}
			
			app.dispatchEvent(68);
		}
	}
	
	public void setLabel(String label){
		this.label=label;
	}
	
	public void nextDevice(){
		// E.g. with two targets, calls move currentIndex from -1 to 0, then 1, and a third call
		// reaches 2 and sets ERR_UNKNOWN.
		if(state==STATE_SCANNING){
			currentIndex++;
			if(currentIndex<devices.size()){
				FirmwareTarget ft=(FirmwareTarget)devices.get(currentIndex);
				if(!ft.scanned){
					// Entries from live links are sent byte 0x0E over their connection before the
					// scanner searches for them.
					ft.profile.send((byte)0x0E);
					state=STATE_DFU_CONNECTING;
					startCurrentDevice();
				}else{
					state=STATE_DFU_CONNECTED;
					beginDfu();
				}
			}else{
				errorCode=ERR_UNKNOWN;
				state=STATE_ERROR;
			}
		}
    }
	
	public void startCurrentDevice(){
		if(state==STATE_DFU_CONNECTING){
			// The scanner is reloaded with only the current entry, so allDevicesFound in
			// onDfuConnected concerns that device alone.
			dfuTask.abort();
			dfuTask.devices.clear();
			dfuTask.devices.add(devices.get(currentIndex));
			app.listeners.addListener(dfuTask);
			dfuTask.stop();
		}
	}
	
	public void connectDevice(){
		if(state==STATE_CONNECTING){
			// Set before sending so onEvent accepts the reply; the timeout is twice the configured
			// server timeout.
			state=STATE_CONNECTED;
			connection=app.service.serverConnection.send(new FirmwareDownloadRequest(app,50,connectionMode,firmwareFile),AppUtils.ServerConfig.timeoutMs*2);
		}
	}
	
	public void retry(){
		// Each branch first sets the state that the resumed step checks, so that step does not
		// return early.
		switch(errorCode){
			case ERR_NOT_CONNECTED:
			case ERR_SERVER:
			case ERR_DISCONNECTED:
                state=STATE_CONNECTING;
                connectDevice();
                break;
			case ERR_SSID_NOT_FOUND:
				state=STATE_DFU_CONNECTING;
				startCurrentDevice();
				break;
			case ERR_DFU_START:
			case ERR_DFU_ABORTED:
				state=STATE_DFU_CONNECTED;
				beginDfu();
				break;
			// Covers ERR_UNKNOWN, ERR_FILE and the session errors: setup is repeated from scratch
			// through start3, which takes the server path.
			default:				
				devices.clear();
				state=STATE_IDLE;
				start3(useSaved,dualDevice,connectionMode);
				break;
		}
		
		new Thread(){
			public void run(){
				app.dispatchEvent(68);
			}
		}.start();
	}
	
	public void beginDfu(){
		if(state==STATE_DFU_CONNECTED){
			FirmwareTarget currentDevice=(FirmwareTarget)devices.get(currentIndex);
			statusMessage=app.getResources().getString(R.string.dfu_status_connecting);
		
			// Set before startDfu, which rejects any other state.
			state=STATE_DFU_STARTED;
			
			// The DFU device name is formatted from the entry's numeric key and connectionMode.
			if(!startDfu(AppUtils.DeviceNames.formatDfuName(currentDevice.scanResult.numericId,connectionMode),currentDevice.address,firmwareFile)){
				errorCode=ERR_DFU_START;
				state=STATE_ERROR;
			}
		}
	}
}
