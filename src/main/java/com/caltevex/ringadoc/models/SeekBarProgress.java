/*
 * Moves a SeekBar along with a MediaPlayer's playback from a background thread. doInBackground
 * polls the player's position and publishes each value until it reaches the duration read at the
 * start. onProgressUpdate then applies each value to the slider on the UI thread. The player and
 * slider must be set through their setters before execute().
 */
package com.caltevex.ringadoc.models;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarProgress extends AsyncTask<String, Integer, String> {

    private MediaPlayer mediaPlayer;
    private SeekBar currentTimeSlider;
    private TextView currentTimeLabel;
    private TextView remainingTimeLabel;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Log.d("[SeekBar]#onPreExecute", "");
    }

    @Override
    protected String doInBackground(String... params) {
        String response;

        // The end point is fixed here, since the duration is read once and the loop stops when a
        // polled position reaches it.
        int mCurrentPosition = mediaPlayer.getCurrentPosition();
        int mTotalDuration = mediaPlayer.getDuration();

        // Each pass reads and publishes a position. The loop also ends with null when the player
        // throws, for example after it is released, or when the task is cancelled.
        while (mCurrentPosition < mTotalDuration) {
            try {
                mCurrentPosition = mediaPlayer.getCurrentPosition();

                // A negative position is shown as the full duration, so the slider sits at its end
                // instead of getting a negative value.
                if (mCurrentPosition < 0) {
                    publishProgress(mTotalDuration);
                } else {
                    publishProgress(mCurrentPosition);
                }
            } catch (Exception e) {
                return null;
            }

            // Checked once per pass, so cancel() stops the loop on the next pass, and AsyncTask
            // then calls onCancelled instead of onPostExecute.
            if(isCancelled()) {
                return null;
            }
        }

        // Reached only when the position reaches the starting duration; onPostExecute just logs
        // it.
        response = "all done";

        return response;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread and uses only the first value, a player position in milliseconds,
        // so the slider's max needs the same scale.
        currentTimeSlider.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.d("[SeekBar]#onPostExecute", "");
    }

    public SeekBar getCurrentTimeSlider() {
        return currentTimeSlider;
    }

    public void setCurrentTimeSlider(SeekBar currentTimeSlider) {
        this.currentTimeSlider = currentTimeSlider;
    }

    public TextView getCurrentTimeLabel() {
        return currentTimeLabel;
    }

    public void setCurrentTimeLabel(TextView currentTimeLabel) {
        this.currentTimeLabel = currentTimeLabel;
    }

    public TextView getRemainingTimeLabel() {
        return remainingTimeLabel;
    }

    public void setRemainingTimeLabel(TextView remainingTimeLabel) {
        this.remainingTimeLabel = remainingTimeLabel;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }
}
