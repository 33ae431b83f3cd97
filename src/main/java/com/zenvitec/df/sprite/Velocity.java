package com.zenvitec.df.sprite;

import android.graphics.PointF;

/**
 * Velocity tracker.
 * 
 */
class Velocity
{
  private PointF        prev;      ///< previous move point
  private long          prevTime;
  
  private PointF []     array;
  private int           size;
  
  /** 
   * current velocity.
   */
  PointF                value = new PointF();
  
  /** 
   * Constructor.
   * 
   * @param max capacity
   */
  Velocity(int max)  
  { 
    prev = new PointF();  
    array = new PointF[max];
  };
  
  private void add(float vx, float vy)
  {
    // Ring buffer: once size passes capacity, the oldest slot is overwritten, so only the last
    // array.length samples are kept.
    int n = size % array.length;
    PointF v = array[n];
    // A slot is allocated on first use only and reused afterwards, so moves do not allocate.
    if (v == null) {
      v = new PointF(vx, vy);
      array[n] = v;
    } else v.set(vx, vy);
    
    size++;
  }
  
  /** 
   * touch start.
   * 
   * @param x moving point x
   * @param y moving point y
   * @param time event time
   */
  void start(float x, float y, long time)
  {
    size = 0;
    prev.set(x, y);
    prevTime = time;
  }
  
  /** 
   * moving.
   * 
   * @param x moving point x
   * @param y moving point y
   */
  void move(float x, float y, long eventTime)
  {
    long time = eventTime - prevTime;
    // Two events with the same timestamp would divide by zero, so that sample is skipped and prev
    // is left unchanged.
    if (time == 0) return;
    
    // Units are position per time unit of the event clock, e.g. 30 px over 10 ms gives 3.
    float vx = (x - prev.x) / time;
    float vy = (y - prev.y) / time;
    add(vx, vy);
    prev.set(x, y);
    prevTime = eventTime;
  }
  
  /** 
   * end.
   * 
   * @param x moving point x
   * @param y moving point y
   */
  void end(float x, float y, long eventTime)
  {
    move(x, y, eventTime);
    value.set(0, 0);
    
    // Averages only the filled slots: with capacity 5 and 3 samples, n is 3; after 8 samples all 5
    // are used.
    int n = size < array.length ? size : array.length;
    // With no samples (a tap with no move, or only equal timestamps), value stays at zero.
    if (n <= 0) return;
    
    for (int i = 0; i < n; i++) {
      PointF v = array[i];
      value.x += v.x;
      value.y += v.y;
    }
    value.x /= n;
    value.y /= n;
  }
  
  public long getLastTime() {
    return prevTime;
  }
  
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("{Velocity ");

    int n = size < array.length ? size : array.length;
    for (int i = 0; i < n; i++) {
      PointF v = array[i];
      buf.append("v" + i + "=" + Geometry.toString(v));
    }
    
    buf.append(" value=" + Geometry.toString(value));
    buf.append("}");
    
    return buf.toString();
  }
}
