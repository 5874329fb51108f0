/*
 * Drives setup of the rowing sensors and the heart-rate belt as an integer state machine. Most
 * step methods return unless state holds the value they expect, then move state on and usually
 * notify listeners with event 67. dispatchState and resumeFlow give the two answers to a waiting
 * state, and onEvent completes the waits in states 9, 13, 16 and 23. The path runs from the
 * Bluetooth checks (2-4) through saved-sensor matching and discovery (5-10), protocol and firmware
 * checks (11-17), oar zeroing (18-20) and heart-rate belt connection (21-24) to state 25.
 */
package com.dev.biorower.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.FirmwareVersionRequest;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.util.IntBitSet;

// State machine that connects the oar sensors and the heart-rate belt and checks their firmware.
public class BeltConnectionManager extends BaseController {
  /**
   * state is the current step: 1 after reset, 25 at the end. subState records which outcome led
   * there; for example, 10 means the saved sensors could not be connected. beltSource is 0 after
   * reset, 1 when the saved heart-rate belt did not link, and 2 when it linked, none is saved, or
   * the belt was switched. signalLevel holds a device type derived from a link's name. pendingCode
   * holds the firmware version returned by the server, or -1 until one arrives.
   */
  public int state,subState,beltSource,connectionMode,signalLevel,pendingCode;
  /**
   * dualBelt && !primaryOnly is the repeated test for whether a second sensor must be matched,
   * confirmed and version-checked; otherwise only the primary link counts. ready requires
   * Bluetooth and Low Energy support, and hasSensor also requires Bluetooth to be enabled.
   * hrSwitched makes tryLoadBelt skip the saved heart-rate belt.
   */
  public boolean ready,hasSensor,canStartScan,dualBelt,primaryOnly,useAlternate,useStoredDevice,hrSwitched;
  /**
   * The two confirmations are collected during zeroing in state 19. zeroSensorRequired makes
   * chooseConnection route to zeroing when the stored zeroed address differs from the current
   * primary address.
   */
  public boolean belt1Confirmed,belt2Confirmed,zeroOars,zeroSensorRequired;
  /**
   * minSignal is the lowest accepted protocolVersion of the links, and 0 turns that check off.
   * optionMode is handed to the discovery scanner as its mode.
   */
  public int minSignal,optionMode;
  public PreferredDeviceScanner scanner;
  /**
   * device1 and device2 are the devices picked by the discovery scanner and passed to connectAll;
   * start2 clears them to null.
   */
  public BluetoothDevice device1,device2;
  /**
   * slotA and slotB are the scanner's indexes for those devices, and -1 means none was picked.
   */
  public int slotA,slotB;
  /**
   * The server request awaited in state 13; onEvent accepts event 71 only when its source is this
   * exact object.
   */
  PendingRequest pendingRequest;
  /**
   * The callback acts only while state is 4. Results 0 and 1 end the flow in 25 with subState 3 or
   * 4, and result 2 goes on to check the saved sensors. Each accepted result is announced with
   * event 67.
   */
  public LocationPermissionHelper scanController=new LocationPermissionHelper(app){@Override public void setState(int evt){ if(state!=4){return;} switch(evt){ case 0: subState=3; state=25; break; case 1: subState=4; state=25; break; case 2: state=5; checkSavedSensors(); break;} app.dispatchEvent(new int[]{67});}};
  /**
   * reset leaves state at 1, the only state in which start2 proceeds. The side flags set here are
   * overwritten by start2 from the device-mode configuration.
   */
  public BeltConnectionManager(BiorowerApp app){ super(app); connectionMode=0; reset(); dualBelt=true; primaryOnly=false; useStoredDevice=true; hrSwitched=false;}
  /**
   * Gives the forward answer to the current waiting state. State 20 is set to 18 and falls
   * through, so beginSession, which needs 18, sends the zero command again. State 2 leaves exam
   * mode before continueConnect. Any state not listed, including 1 and 25, is released and
   * restarted; release calls reset, which sets state 1 so start2 does not return early.
   */
  public void dispatchState(){ switch(state){case 6:onNoBelt();break;case 8:retryDiscovery();break;case 15:onSkipRequested();break;case 24:retryConnect();break;case 10:onRetry();break;case 11:onReadingStarted();break;case 22:retryBelt();break;case 17:resumeQueue();break;case 20:state=18;case 18:beginSession();break; case 2: app.service.deviceListener.setExamMode(false); continueConnect();break;default:release();start2();}}
  /**
   * Gives the alternative answer. In 15 the flow continues without the firmware updater, and in 11
   * it ends in 25 instead of updating. In 18 or 20 it continues with useStored true, so the
   * zeroing test is skipped. In 2 it ends with subState 1. In 22 or 24 it gives up on the saved
   * belt, removes sensor devices and sets beltSource 2. Other states are ignored.
   */
  public void resumeFlow(){ switch(state){ case 15: onStopReading(); break; case 11: onStopReadingAlt(); break; case 20: case 18: chooseConnection(false,false,true); break;case 2:subState=1;state=25;app.dispatchEvent(new int[]{67});break;case 22:case 24:hrSwitched=true;app.service.deviceListener.deviceConnector.restart();app.service.deviceListener.deviceConnector.removeSensorDevices();beltSource=2;state=25;startReadings(); app.dispatchEvent(new int[]{67});break;} }
  /**
   * Copies the side and mode configuration once per run, and later steps use these copies. Without
   * Bluetooth Low Energy support the flow ends in 25 with subState 0. With AppUtils.isLogging set
   * it stays in 2 until dispatchState continues.
   */
  public void start2(){ if(state!=1){return;} dualBelt=AppUtils.DeviceModeConfig.isLeftSide; primaryOnly=AppUtils.DeviceModeConfig.isRightSide; useStoredDevice=AppUtils.DeviceModeConfig.deviceSideLeftNotRight; optionMode=AppUtils.DeviceModeConfig.sideCodeCurrent(); subState=0; beltSource=0; ready=app.service.bleCallback.hasBluetooth&&app.service.bleCallback.hasLowEnergy; hasSensor=ready&&app.service.bleCallback.isEnabled(); canStartScan=true;device1=null;device2=null;slotA=-1;slotB=-1; if(!ready){ state=25; }else{ state=2; if(!AppUtils.isLogging){continueConnect();}} app.dispatchEvent(new int[]{67});}
  /**
   * With Bluetooth enabled and canStartScan false, the permission step is skipped and the saved
   * sensors are checked at once. Otherwise the flow waits in 4 for startScan, or in 3 for
   * onSensorChecked when Bluetooth is disabled.
   */
  public void continueConnect(){ if(state!=2){return;} if(hasSensor&&!canStartScan){ state=5; checkSavedSensors(); return;} state=hasSensor?4:3;}
  /**
   * Clears both confirmations, sends command byte 11 to each required sensor, and enters 19 before
   * arming the send timeout, so confirmations through onBeltConfirmed find the state already set.
   */
  public void beginSession(){ if(state!=18){return;} belt1Confirmed=false; belt2Confirmed=false; app.service.deviceListener.sendToPrimary((byte)11); if(dualBelt&&!primaryOnly){app.service.deviceListener.sendToSecondary((byte)11);} state=19; app.dispatchEvent(new int[]{67}); app.service.deviceListener.scheduleSendTimeout();}
  public void setMinSignal(final int value){ minSignal=value;}
  /**
   * Valid only while waiting in 4; the permission result comes back through scanController.
   */
  public void startScan(Activity self){ if(state!=4){return;} scanController.requestPermission(self);}
  /**
   * Resets and cancels the updater before handing it the selected devices. The caller in onEvent
   * sets state 16 first because this returns in any other state.
   */
  public void recoverDevices(ConnectionKey primaryKind,BluetoothDevice primaryDevice,ConnectionKey secondaryKind,BluetoothDevice secondaryDevice){ if(state!=16){return;} app.service.deviceListener.firmwareUpdater.reset(); app.service.deviceListener.firmwareUpdater.cancel(); app.service.deviceListener.firmwareUpdater.onDevicesSelected(primaryKind,primaryDevice,secondaryKind,secondaryDevice);}
  /**
   * Acts only in states 9, 13, 16 and 23. Each case returns early unless its event bits are
   * present; otherwise it prepares a thread, which is started at the end.
   */
  @Override public void onEvent(IntBitSet events,Object source){
    Thread thread;
    switch(state){
      case 9: {
        // Event 65 allows recovery or the retry state. Event 63 alone can finish this step only
        // when the saved sensors are already linked.
        boolean scanned=events.contains(65);
        if(!scanned&&!events.contains(63)){return;}
        String addr1=app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),"");
        // The second saved address is read only when two sensors are required; otherwise it stays
        // empty and is never compared.
        String addr2=(dualBelt&&!primaryOnly)?app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(),""):"";
        boolean okPair=false;
        // A link matches when its state is 3 and its address equals the saved one. Both links are
        // read under the deviceListener lock.
        if(!TextUtils.isEmpty(addr1)&&(!dualBelt||primaryOnly||!TextUtils.isEmpty(addr2))){ synchronized(app.service.deviceListener){ okPair=app.service.deviceListener.primaryLink!=null&&app.service.deviceListener.primaryLink.state==3&&addr1.equals(app.service.deviceListener.primaryLink.getDeviceAddress())&&(!dualBelt||primaryOnly||(app.service.deviceListener.secondaryLink!=null&&app.service.deviceListener.secondaryLink.state==3&&addr2.equals(app.service.deviceListener.secondaryLink.getDeviceAddress()))); } }
        if(scanned&&!okPair){
          // Looks the saved addresses up in the connector's device list to see whether the scan
          // reported them.
          final DeviceEntry primaryFound=app.service.deviceListener.deviceConnector.deviceList.findByName(addr1);
          final DeviceEntry secondaryFound=(dualBelt&&!primaryOnly)?app.service.deviceListener.deviceConnector.deviceList.findByName(addr2):null;
          // A saved sensor was found in bootloader mode: recover it instead of connecting
          if(primaryFound!=null&&primaryFound.scanned&&primaryFound.bluetoothDevice!=null||secondaryFound!=null&&secondaryFound.scanned&&secondaryFound.bluetoothDevice!=null){
            // State 16 is set on this thread before recoverDevices, which returns at once in any
            // other state. A scan result is passed only for entries marked scanned.
            new Thread(){ @Override public void run(){ state=16; recoverDevices(primaryFound!=null&&primaryFound.scanned?primaryFound.scanResult:null,primaryFound!=null?primaryFound.bluetoothDevice:null,secondaryFound!=null&&secondaryFound.scanned?secondaryFound.scanResult:null,secondaryFound!=null?secondaryFound.bluetoothDevice:null); app.dispatchEvent(new int[]{67}); }}.start();
            return;
          }
        }
        // Reached only with event 63 and no match, so the step keeps waiting for a later event.
        if(!scanned&&!okPair){return;}
        final boolean matched=okPair;
        // A match continues with the protocol check when minSignal is non-zero. With no match, the
        // flow waits in state 10 with subState 10 until onRetry.
        thread=new Thread(){ @Override public void run(){ if(matched){ chooseConnection(minSignal!=0,useAlternate,false); }else{ subState=10; state=10; } app.dispatchEvent(new int[]{67}); }};
        break;
      }
      case 13: {
        if(!events.contains(71)){return;}
        PendingRequest request=pendingRequest;
        // A request state below 3 means the answer is still pending. State 3 yields a version that
        // is checked in state 14; any higher state continues the connection without one.
        if(request==null||request!=source||request.request.getState()<3){return;}
        if(pendingRequest.request.getState()==3){ FirmwareVersionRequest result=(FirmwareVersionRequest)pendingRequest.request; pendingCode=result.version; String versionName=result.versionText; state=14; onFirmwareChecked(); }else{ chooseConnection(false,false,false); }
        // The transitions above already ran on the caller's thread; only the notification runs on
        // the new thread.
        thread=new Thread(){ @Override public void run(){ app.dispatchEvent(new int[]{67}); }};
        break;
      }
      case 16: {
        if(!events.contains(68)){return;}
        FirmwareUpdater updater=app.service.deviceListener.firmwareUpdater;
        // Only updater state 8 is acted on. errorCode 1 restarts the sensor connection from 9 with
        // useAlternate and minSignal cleared, so the next match skips both the firmware query and
        // the protocol check. Any other result waits in 17 for resumeQueue.
        if(updater.state!=8){return;}
        if(updater.errorCode==1){ useAlternate=false; minSignal=0; state=9; tryConnect(); }else{ state=17; }
        // The updater is cancelled on the new thread after the state has changed.
        thread=new Thread(){ @Override public void run(){ app.service.deviceListener.firmwareUpdater.cancel(); app.dispatchEvent(new int[]{67}); }};
        break;
      }
      case 23: {
        boolean scanned=events.contains(65);
        // Event 64 alone finishes only when the saved belt is already linked; event 65 also allows
        // the wait in 24 for retryConnect.
        if(!scanned&&!events.contains(64)){return;}
        String addr=app.service.settings.getString2("curr_hr_belt_bt_address","");
        boolean connected=false;
        if(!TextUtils.isEmpty(addr)){ synchronized(app.service.deviceListener){ if(app.service.deviceListener.btLink!=null&&app.service.deviceListener.btLink.state==3&&addr.equals(app.service.deviceListener.btLink.getDeviceAddress())){connected=true;} } }
        if(!scanned&&!connected){return;}
        final boolean matched=connected;
        // A linked belt ends the flow with beltSource 2, and an unlinked one waits in 24 with
        // beltSource 1.
        thread=new Thread(){ @Override public void run(){ if(matched){ beltSource=2; state=25; startReadings(); }else{ beltSource=1; state=24; } app.dispatchEvent(new int[]{67}); }};
        break;
      }
      default:
        return;
    }
    thread.start();
  }
  /**
   * Forwards the denial choice to the helper only while waiting in 4.
   */
  public void setScanning(boolean value){ if(state!=4){return;} scanController.applyDenied(value);}
  /**
   * Checks, in order, the protocol minimum (applySignal), the firmware query (forceResume, unless
   * firmware_update_control is 2), zeroing, then the heart-rate belt. With minSignal 3 and a
   * primary at 2, signalLevel takes the primary's device type and the flow waits in 11; with both
   * links at 3, the choice repeats without applySignal. Zeroing (18) needs zeroSensorRequired,
   * useStored false and a zeroed address differing from the saved primary address. connectionMode
   * 0 loads the belt in 21; otherwise the flow ends in 25.
   */
  public void chooseConnection(final boolean applySignal,final boolean forceResume,final boolean useStored){ if(applySignal){ boolean ok=false; synchronized(app.service.deviceListener){ if(app.service.deviceListener.primaryLink!=null&&app.service.deviceListener.primaryLink.protocolVersion>=minSignal&&(!dualBelt||primaryOnly||(app.service.deviceListener.secondaryLink!=null&&app.service.deviceListener.secondaryLink.protocolVersion>=minSignal))){ok=true;} if(!ok){ if(app.service.deviceListener.primaryLink!=null){ signalLevel=AppUtils.getDeviceType(app.service.deviceListener.primaryLink.getDeviceName()); }else if(dualBelt&&!primaryOnly&&app.service.deviceListener.secondaryLink!=null){ signalLevel=AppUtils.getDeviceType(app.service.deviceListener.secondaryLink.getDeviceName()); } }} if(ok){ chooseConnection(false,forceResume,useStored); }else{state=11;} } else if(forceResume&&app.service.settings.getInt2("firmware_update_control",0)!=2){state=12; queryFirmwareUpdate();} else if(zeroSensorRequired&&!useStored&&!app.service.settings.getString2("zero_oars_sensor_bt_address_0","").equals(app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),""))){state=18;} else{ subState=13; if(connectionMode==0){ state=21; tryLoadBelt(); } else { state=25; startReadings(); } } new Thread(){ @Override public void run(){ app.dispatchEvent(new int[]{67}); }}.start(); }
  /**
   * 0 routes chooseConnection through the heart-rate belt step; any other value skips it.
   */
  public void setConnectionMode(final int value){ connectionMode=value;}
  public void setPaused(boolean value){ if(state!=4){return;} scanController.applyGranted(value);}
  /**
   * Index 0 is the primary. Index 1 counts only when two sensors are required, and any other index
   * is ignored. Once every required sensor has confirmed, zeroing is accepted.
   */
  public void onBeltConfirmed(final int index){ if(state!=19){return;} if(index==0){ belt1Confirmed=true; }else if(dualBelt&&!primaryOnly&&index==1){ belt2Confirmed=true; } if(belt1Confirmed&&(!dualBelt||primaryOnly||belt2Confirmed)){ applyZeroOars(true); }}
  public void setUseAlternate(final boolean value){ useAlternate=value;}
  /**
   * With no saved belt, or the saved belt already linked, the flow ends in 25 with beltSource 2.
   * Otherwise the connector is restarted, given the address and asked to connect. If connectHrBelt
   * returns true, onEvent case 23 finishes the step; if false, the flow ends with beltSource 1.
   */
  public void connectSavedBelt(){ if(state!=23){return;} String addr=app.service.settings.getString2("curr_hr_belt_bt_address",""); if(!TextUtils.isEmpty(addr)){ boolean matched=false; synchronized(app.service.deviceListener){ if(app.service.deviceListener.btLink!=null&&app.service.deviceListener.btLink.state==3&&addr.equals(app.service.deviceListener.btLink.getDeviceAddress())){matched=true;} } if(!matched){ app.service.deviceListener.deviceConnector.restart(); app.service.deviceListener.deviceConnector.sendMessage(addr); if(app.service.deviceListener.deviceConnector.connectHrBelt(null,true)){return;} beltSource=1; }else{ beltSource=2; } }else{ beltSource=2; } state=25; startReadings(); }
  public void setZeroSensorRequired(final boolean value){ zeroSensorRequired=value;}
  /**
   * Moves to 23 first because connectSavedBelt returns at once in any other state; retryBelt does
   * the same from 22.
   */
  public void retryConnect(){ if(state!=24){return;} state=23; connectSavedBelt(); app.dispatchEvent(new int[]{67});}
  /**
   * Cancels the timeout armed by beginSession. Accepting stores the primary address as the zeroed
   * sensor and continues with useStored true. Declining waits in 20, where dispatchState starts
   * zeroing again.
   */
  public void applyZeroOars(final boolean value){ if(state!=19){return;} zeroOars=value; app.service.deviceListener.cancelSendTimeout(); if(zeroOars){ app.service.settings.putString("zero_oars_sensor_bt_address_0",app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),"")); chooseConnection(false,false,true); } else{ state=20; app.dispatchEvent(new int[]{67});}}
  /**
   * A saved belt that is not linked is connected through state 23, unless hrSwitched is set. A
   * linked belt, no saved belt, or a switched source ends in 25 with beltSource 2.
   */
  public void tryLoadBelt(){ if(state!=21){return;} String addr=app.service.settings.getString2("curr_hr_belt_bt_address",""); boolean matched=false; if(!hrSwitched&&!TextUtils.isEmpty(addr)){ synchronized(app.service.deviceListener){ matched=app.service.deviceListener.btLink!=null&&app.service.deviceListener.btLink.state==3&&addr.equals(app.service.deviceListener.btLink.getDeviceAddress()); } if(!matched){ state=23; connectSavedBelt(); return; } } beltSource=2; state=25; startReadings();}
  public void retryBelt(){ if(state!=22){return;} state=23; connectSavedBelt(); app.dispatchEvent(new int[]{67});}
  /**
   * Removes the scanner from the listeners and stops it before reset drops the reference, then
   * returns the machine to state 1.
   */
  public void release(){ app.service.deviceListener.deviceConnector.restart(); app.service.deviceListener.deviceConnector.reset(); if(scanner!=null){ app.listeners.remove(scanner); scanner.stop(); } reset(); }
  /**
   * Reads again whether Bluetooth is enabled; if it is still disabled, the flow ends in 25 with
   * subState 2.
   */
  public void onSensorChecked(){ if(state!=3){return;} hasSensor=app.service.bleCallback.isEnabled(); if(hasSensor){ if(!canStartScan){ state=5; checkSavedSensors(); } else state=4;} else{ subState=2; state=25;} app.dispatchEvent(new int[]{67});}
  /**
   * Resets only the per-run fields: signalLevel starts at 2 and pendingCode at -1. The side flags,
   * the setter options and the chosen devices keep their values.
   */
  public void reset(){ state=1; subState=0; beltSource=0; ready=false; hasSensor=false; canStartScan=true; scanner=null; signalLevel=2; pendingCode=-1; pendingRequest=null;}
  /**
   * Answers without changing state, from configuration and settings read afresh. It returns true
   * only when the saved sensors are linked, they meet minSignal (unless it is 0), and either
   * connectionMode is 1, no heart-rate belt is saved, or that belt is linked.
   */
  public boolean isReadyToConnect(){ boolean dual=AppUtils.DeviceModeConfig.isLeftSide; boolean side=AppUtils.DeviceModeConfig.isRightSide; boolean stored=AppUtils.DeviceModeConfig.deviceSideLeftNotRight;
    String addr1=app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(stored),""); String addr2=dual?app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(),""):"";
    // Missing saved addresses answer false before any link is read.
    if(TextUtils.isEmpty(addr1)||(dual&&!side&&TextUtils.isEmpty(addr2))){return false;}
    String hr=app.service.settings.getString2("curr_hr_belt_bt_address",""); boolean okPair,okSignal,result;
    // okSignal tests okPair first, so the secondary link's protocolVersion is read only after
    // okPair has shown that a required secondary link is present.
    synchronized(app.service.deviceListener){ okPair=app.service.deviceListener.primaryLink!=null&&app.service.deviceListener.primaryLink.state==3&&addr1.equals(app.service.deviceListener.primaryLink.getDeviceAddress())&&(!dual||side||(app.service.deviceListener.secondaryLink!=null&&app.service.deviceListener.secondaryLink.state==3&&addr2.equals(app.service.deviceListener.secondaryLink.getDeviceAddress()))); okSignal=minSignal==0||(okPair&&app.service.deviceListener.primaryLink.protocolVersion>=minSignal&&(!dual||side||app.service.deviceListener.secondaryLink.protocolVersion>=minSignal));
      result=okPair&&okSignal&&(connectionMode==1||TextUtils.isEmpty(hr)||(app.service.deviceListener.btLink!=null&&app.service.deviceListener.btLink.state==3&&hr.equals(app.service.deviceListener.btLink.getDeviceAddress()))); }
    return result;
  }
  /**
   * Saved sensors that are already linked go on to chooseConnection. Otherwise the connector is
   * restarted, belt devices are removed and connectAll is started with the scanner's picks. A true
   * result leaves the flow in 9 for onEvent; a false result or incomplete saved addresses end it
   * in 25 with subState 10.
   */
  public void tryConnect(){ if(state!=9){return;} String addr1=app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),""); String addr2=(dualBelt&&!primaryOnly)?app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(),""):""; if(!TextUtils.isEmpty(addr1)&&(!dualBelt||primaryOnly||!TextUtils.isEmpty(addr2))){ boolean okPair; synchronized(app.service.deviceListener){ okPair=app.service.deviceListener.primaryLink!=null&&app.service.deviceListener.primaryLink.state==3&&addr1.equals(app.service.deviceListener.primaryLink.getDeviceAddress())&&(!dualBelt||primaryOnly||(app.service.deviceListener.secondaryLink!=null&&app.service.deviceListener.secondaryLink.state==3&&addr2.equals(app.service.deviceListener.secondaryLink.getDeviceAddress()))); } if(okPair){ chooseConnection(minSignal!=0,useAlternate,false); return; } app.service.deviceListener.deviceConnector.restart(); app.service.deviceListener.deviceConnector.removeBeltDevices(); if(app.service.deviceListener.deviceConnector.connectAll(dualBelt&&!primaryOnly,useStoredDevice||primaryOnly,device1,slotA,device2,slotB,true)){return;} } subState=10; state=25; startReadings(); }
  /**
   * Retries from 10 by entering 9 before tryConnect, which needs that state.
   */
  public void onRetry(){ if(state!=10){return;} state=9; tryConnect(); app.dispatchEvent(new int[]{67});}
  /**
   * Replaces any earlier scanner, restarts the connector and clears link slots 0, 1 and 2 before
   * discovery. An unlinked saved belt's address is sent to the connector, and the raw connection
   * is cleared when a btLink exists. On scanner event 1 with two sensors, both a best and a
   * fallback device are needed: only a fallback gives subState 6, only a best gives 7, and none
   * gives 5. With one sensor, the best device is enough. Found devices are saved and tryConnect
   * runs in 9; otherwise the flow waits in 8.
   */
  public void verifyBelts(){ if(state!=7){return;} if(scanner!=null){ app.listeners.remove(scanner); scanner.stop(); scanner=null; } scanner=new PreferredDeviceScanner(app){@Override public void onStateChanged(int evt){ if(evt!=1){return;} if(scanner!=null){ if(enabled){ if(scanner.device!=null||scanner.fallbackDevice!=null){ if(scanner.device==null&&scanner.fallbackDevice!=null){subState=6;} else if(scanner.fallbackDevice!=null||scanner.device==null){ device1=scanner.device; device2=scanner.fallbackDevice; slotA=scanner.bestIndex; slotB=scanner.fallbackIndex; app.service.settings.putString(AppUtils.DeviceModeConfig.nameKeyForSide(useStoredDevice),device1.getName()); app.service.settings.putString(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),device1.getAddress()); app.service.settings.putString(AppUtils.DeviceModeConfig.currentNameKeyAlt(),device2.getName()); app.service.settings.putString(AppUtils.DeviceModeConfig.nameKey(),device2.getAddress()); subState=9; } else{subState=7;} } else{subState=5;} } else if(scanner.device!=null){ device1=scanner.device; slotA=scanner.bestIndex; app.service.settings.putString(AppUtils.DeviceModeConfig.nameKeyForSide(useStoredDevice),device1.getName()); app.service.settings.putString(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),device1.getAddress()); subState=9; } else{ subState=5; } } new Thread(){ @Override public void run(){ if(subState==9){ BeltConnectionManager.this.state=9; tryConnect(); } else { BeltConnectionManager.this.state=8; } app.dispatchEvent(new int[]{67}); } }.start(); } }; app.service.deviceListener.deviceConnector.restart(); app.service.deviceListener.deviceConnector.removeBeltDevices(); if(app.service.deviceListener.primaryLink!=null){ app.service.deviceListener.assignLink(null,0); } if(app.service.deviceListener.secondaryLink!=null){ app.service.deviceListener.assignLink(null,1); } if(app.service.deviceListener.activeLink!=null){ app.service.deviceListener.assignLink(null,2); } String hr=app.service.settings.getString2("curr_hr_belt_bt_address",""); if(!TextUtils.isEmpty(hr)){ boolean matched; synchronized(app.service.deviceListener){ matched=app.service.deviceListener.btLink!=null&&app.service.deviceListener.btLink.state==3&&hr.equals(app.service.deviceListener.btLink.getDeviceAddress()); } if(!matched){ app.service.deviceListener.deviceConnector.sendMessage(hr); if(app.service.deviceListener.btLink!=null){ app.service.deviceListener.attachRawConnection(null);} } } app.listeners.add(scanner); scanner.enabled=dualBelt; scanner.mode=optionMode; scanner.reset();}
  /**
   * Restarts discovery from 8 by entering 7, which verifyBelts needs.
   */
  public void retryDiscovery(){ if(state!=8){return;} state=7; verifyBelts(); app.dispatchEvent(new int[]{67});}
  /**
   * With complete saved addresses, linked sensors go to chooseConnection. Unlinked sensors enter
   * 9, and a new thread clears the active link in slot 2 before tryConnect. Without the addresses,
   * the stored zeroed address is cleared and the flow waits in 6 for discovery.
   */
  public void checkSavedSensors(){ if(state!=5){return;} String addr1=app.service.settings.getString2(AppUtils.DeviceModeConfig.addressKeyForSide(useStoredDevice),""); String addr2=(dualBelt&&!primaryOnly)?app.service.settings.getString2(AppUtils.DeviceModeConfig.nameKey(),""):""; if(!TextUtils.isEmpty(addr1)&&(!dualBelt||primaryOnly||!TextUtils.isEmpty(addr2))){ boolean okPair; synchronized(app.service.deviceListener){ okPair=app.service.deviceListener.primaryLink!=null&&app.service.deviceListener.primaryLink.state==3&&addr1.equals(app.service.deviceListener.primaryLink.getDeviceAddress())&&(!dualBelt||primaryOnly||(app.service.deviceListener.secondaryLink!=null&&app.service.deviceListener.secondaryLink.state==3&&addr2.equals(app.service.deviceListener.secondaryLink.getDeviceAddress()))); } if(okPair){ chooseConnection(minSignal!=0,useAlternate,false); } else{ state=9; new Thread(){ @Override public void run(){ if(app.service.deviceListener.activeLink!=null){ app.service.deviceListener.assignLink(null,2); } tryConnect(); }}.start(); } } else{ app.service.settings.putString("zero_oars_sensor_bt_address_0",""); state=6; } app.dispatchEvent(new int[]{67});}
  /**
   * Starts discovery from 6 by entering 7.
   */
  public void onNoBelt(){ if(state!=6){return;} state=7; verifyBelts(); app.dispatchEvent(new int[]{67});}
  /**
   * Asks the helper again with its own activity. Every caller has already set state 25, and the
   * helper's callback acts only in 4.
   */
  public void startReadings(){ if(canStartScan){scanController.requestPermission(scanController.activity);}}
  /**
   * Starts the updater for the required sensors with the device type in signalLevel. Every caller
   * sets state 16 first, because this returns in any other state.
   */
  public void onLinkReady(){ if(state!=16){return;} app.service.deviceListener.firmwareUpdater.reset(); app.service.deviceListener.firmwareUpdater.cancel(); app.service.deviceListener.firmwareUpdater.start3(false,dualBelt&&!primaryOnly,signalLevel);}
  /**
   * Retries the updater after a failed run, and onEvent case 16 examines the outcome again.
   */
  public void resumeQueue(){ if(state!=17){return;} state=16; app.service.deviceListener.firmwareUpdater.reset(); app.service.deviceListener.firmwareUpdater.retry(); app.dispatchEvent(new int[]{67});}
  /**
   * Starts the firmware update from 15 with subState 11, as onFirmwareChecked does for control
   * value 1.
   */
  public void onSkipRequested(){ if(state!=15){return;} subState=11; state=16; onLinkReady(); app.dispatchEvent(new int[]{67});}
  /**
   * Continues from 15 without updating firmware.
   */
  public void onStopReading(){ if(state!=15){return;} chooseConnection(false,false,false); app.dispatchEvent(new int[]{67});}
  /**
   * Each required link is given pendingCode through meetsVersion, and its ready flag is read
   * afterwards. If any link is not ready, firmware_update_control decides: 0 waits in 15 for the
   * user, 1 starts the updater at once, 2 continues without updating, and any other value returns
   * with state left at 14. Missing links or all-ready links continue through chooseConnection.
   */
  public void onFirmwareChecked(){ if(state!=14){return;} if(app.service.deviceListener.primaryLink!=null&&(!dualBelt||primaryOnly||app.service.deviceListener.secondaryLink!=null)){ app.service.deviceListener.primaryLink.meetsVersion(pendingCode); if(dualBelt&&!primaryOnly){app.service.deviceListener.secondaryLink.meetsVersion(pendingCode);} if(!app.service.deviceListener.primaryLink.ready||(dualBelt&&!primaryOnly&&!app.service.deviceListener.secondaryLink.ready)){ int mode=app.service.settings.getInt2("firmware_update_control",0); if(mode==0){ state=15; return; } if(mode==1){ subState=11; state=16; onLinkReady(); return; } if(mode!=2){ return; } } } chooseConnection(false,false,false);}
  /**
   * signalLevel comes from the primary's name, or from the secondary's when no primary is linked,
   * and stays -1 if neither is. A type below 1 or no server connection marks the links ready and
   * continues without a query. Otherwise a version request for that type is sent with the
   * configured timeout and the flow waits in 13.
   */
  public void queryFirmwareUpdate(){ if(state!=12){return;} signalLevel=-1; synchronized(app.service.deviceListener){ if(app.service.deviceListener.primaryLink!=null){signalLevel=AppUtils.getDeviceType(app.service.deviceListener.primaryLink.getDeviceName());} else if(dualBelt&&!primaryOnly&&app.service.deviceListener.secondaryLink!=null){signalLevel=AppUtils.getDeviceType(app.service.deviceListener.secondaryLink.getDeviceName());} } if(signalLevel<1||!app.service.serverConnection.isConnected()){ if(app.service.deviceListener.primaryLink!=null){app.service.deviceListener.primaryLink.ready=true;} if(dualBelt&&!primaryOnly&&app.service.deviceListener.secondaryLink!=null){app.service.deviceListener.secondaryLink.ready=true;} chooseConnection(false,false,false);} else{ state=13; pendingCode=-1; pendingRequest=app.service.serverConnection.send(new FirmwareVersionRequest(app,50,signalLevel),AppUtils.ServerConfig.timeoutMs);}}
  /**
   * Starts the firmware update from 11 with subState 12.
   */
  public void onReadingStarted(){ if(state!=11){return;} subState=12; state=16; onLinkReady(); app.dispatchEvent(new int[]{67});}
  /**
   * Ends the flow from 11 in state 25 with subState 12 instead of updating.
   */
  public void onStopReadingAlt(){ if(state!=11){return;} subState=12; state=25; startReadings(); app.dispatchEvent(new int[]{67});}
}
