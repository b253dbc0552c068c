/*
 * Formats a time in milliseconds as a clock string and converts between elapsed time and a
 * whole-number percentage.
 */
package com.velvilor.aaamtdictate;

public class Utilities {
 
    //get Duration
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";
 
 
        int hours = (int)(milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
 
       
 
        if(hours > 0){
            finalTimerString = hours + ":";
        }
 
       
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}
 
        finalTimerString = finalTimerString + (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":" + secondsString;
 
        // return timer string
        return finalTimerString;
    }
    //Progress Percentage
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;
        
        // Both times are cut to whole seconds: 30,999 of 120,000 ms gives 30/120, so 25. A total
        // under one second makes the divisor 0, and NaN then gives 0 while Infinity gives
        // Integer.MAX_VALUE.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
 
       
        percentage =(((double)currentSeconds/totalSeconds)*100);
 
        // return percentage
        return percentage.intValue();
    }
    
    /**
     * Example: progress 25 with 200,500 ms gives 200 s, then 50 s, then 50,000 ms. The result is
     * always whole seconds.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);
 
        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
