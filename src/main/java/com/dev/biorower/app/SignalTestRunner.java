/*
 * Replays strokes from a recorded session file into the live session's trackers. loadTestFile
 * reads the file named by the signal_test_file setting, only when AppUtils.isDebugOnly is set, and
 * fills a mono or stereo sample buffer. applySignalTest also switches the device listener to the
 * recorded device type and, while isLeftSide is true, copies the recorded side flag. startPlayback
 * schedules id 1102 on the device controller, and each playNextChunk call feeds six samples and
 * dispatches event 33 or 34.
 */
package com.dev.biorower.app;

import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.MonoSampleBuffer;
import com.dev.biorower.app.workout.SampleBuffer;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.StereoSampleBuffer;

import java.io.File;
import java.io.FileInputStream;

public class SignalTestRunner
{
  BiorowerApp app;
  public SampleBuffer signalData;
  public boolean signalFlag;
  public int signalType;
  /**
   * In stereo playback, true sends the next chunk to the left tracker without moving sampleIndex;
   * false sends it to the right tracker and advances sampleIndex.
   */
  boolean alternate;
  /**
   * Next sample to play; startPlayback resets it to 0.
   */
  int sampleIndex;

  public SignalTestRunner(BiorowerApp paramBiorowerApp)
  {
    this.app = paramBiorowerApp;
    this.signalData = null;
  }

  public boolean applySignalTest()
  {
    boolean _bool = loadTestFile();
    if (_bool)
    {
      this.app.service.deviceListener.setDeviceType(this.signalType);
      if (AppUtils.DeviceModeConfig.isLeftSide)
        AppUtils.DeviceModeConfig.deviceSideLeftNotRight = this.signalFlag;
    }
    return false;
  }

  public boolean loadTestFile()
  {
    boolean result = false;
    if (AppUtils.isDebugOnly)
    {
      try
      {
        String str = this.app.service.settings.getString2("signal_test_file", "");
        if (!TextUtils.isEmpty(str))
        {
          File localFile = new File(str);
          if (localFile.exists())
          {
            Session loc = Session.parse(new FileInputStream(localFile));
            if (loc != null)
            {
              this.signalType = loc.deviceTypeMode;
              this.signalFlag = loc.deviceSideLeftNotRight;
              // Without a current split, signalData keeps its previous value and the result stays
              // false.
              if (loc.currentSplit != null)
              {
                // The buffer type follows signalType; playNextChunk treats type 0 as stereo and
                // any other type as mono.
                this.signalData = AppUtils.DeviceModeConfig.createHandlerFor(this.signalType);
                this.signalData.accumulate(loc.currentSplit.strokes);
                // The load counts only if the filled buffer reports itself consistent; any
                // exception is printed and leaves the result false.
                if (this.signalData.isConsistent())
                  result = true;
              }
            }
          }
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    return result;
  }

  public void playNextChunk()
  {
    SampleBuffer data = this.signalData;
    if (data != null)
    {
      if (this.signalType != 0)
      {
        MonoSampleBuffer localMonoSampleBuffer1 = (MonoSampleBuffer)data;
        // With 20 samples, chunks start at 0, 6 and 12; then 18 plus 6 is not below 20, so samples
        // 18 and 19 are not fed and no event is dispatched.
        if (this.sampleIndex + 6 < localMonoSampleBuffer1.getSampleCount())
        {
          for (int i = 0; i < 6; i++)
          {
            this.app.service.deviceListener.session.leftTracker.addSample(((Float)localMonoSampleBuffer1.floats.get(this.sampleIndex)).floatValue(), ((Short)localMonoSampleBuffer1.shorts.get(this.sampleIndex)).shortValue());
            this.sampleIndex = (1 + this.sampleIndex);
          }
          this.app.dispatchEvent(new int[] { 33 });
        }
      }
      else
      {
        StereoSampleBuffer localStereoSampleBuffer = (StereoSampleBuffer)data;
        // Calls alternate between a left pass with event 33 and a right pass with event 34 over
        // the same six indices. The flag flips and the event fires even when too few samples
        // remain.
        if (this.alternate)
        {
          // the primary pass reads from a copy of the index; the secondary pass advances it
          if (this.sampleIndex + 6 < localStereoSampleBuffer.primaryFloats.size())
          {
            int index = this.sampleIndex;
            for (int j = 0; j < 6; j++)
            {
              this.app.service.deviceListener.session.leftTracker.addSample(((Float)localStereoSampleBuffer.primaryFloats.get(index)).floatValue(), ((Short)localStereoSampleBuffer.primaryShorts.get(index)).shortValue());
              index++;
            }
          }
          this.alternate ^= true;
          this.app.dispatchEvent(new int[] { 33 });
        }
        else
        {
          if (this.sampleIndex + 6 < localStereoSampleBuffer.secondaryFloats.size())
          {
            for (int k = 0; k < 6; k++)
            {
              this.app.service.deviceListener.session.rightTracker.addSample(((Float)localStereoSampleBuffer.secondaryFloats.get(this.sampleIndex)).floatValue(), ((Short)localStereoSampleBuffer.secondaryShorts.get(this.sampleIndex)).shortValue());
              this.sampleIndex = (1 + this.sampleIndex);
            }
          }
          this.alternate ^= true;
          this.app.dispatchEvent(new int[] { 34 });
        }
      }
    }
    else
      stopPlayback();
  }

  public void startPlayback()
  {
    // Playback needs a consistent buffer and always starts at index 0 with a left pass.
    if ((this.signalData == null) || (!this.signalData.isConsistent()))
      return;
    this.sampleIndex = 0;
    this.alternate = true;
    this.app.service.deviceController.schedule(1102, 30L);
  }

  public void stopPlayback()
  {
    // playNextChunk calls this itself when no buffer is loaded.
    this.app.service.deviceController.cancel(1102);
  }
}
