/*
 * Contract for nodes that keep an on-timeline flag and load or save an SLTimeModel.
 */
package com.cyvivan.apk.model;

public interface SLNodeInterface {

      public long getIs_on_time_line();
      public void setIs_on_time_line(long is_on_time_line);

      public SLTimeModel loadTimeModel();
      public void saveTimeModelToModel(SLTimeModel sLTimeModel);
}
