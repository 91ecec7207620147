/*
 * Zoom step that repeats itself: each run calls animateZoom and reposts itself until the inherited
 * cancelled flag is set.
 */
package com.cyvivan.apk.activity.write.map;

class UpdateTask extends Activity_map.FlagRunnable {
    final Activity_map activityMap;
    
    UpdateTask(final Activity_map activityMap) {
        // The qualified super call supplies the enclosing Activity_map instance that the inner
        // FlagRunnable class requires.
        activityMap.super();
        this.activityMap = activityMap;
    }
    
    @Override
    public void run() {
        if (cancelled)  { return; }
        
        activityMap.animateZoom();
        activityMap.messageHandler.post(this);
    }
}
