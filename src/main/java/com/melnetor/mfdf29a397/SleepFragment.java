/*
 * Lets the user set a sleep timer of up to 23 hours 59 minutes and shows its countdown. The timer
 * that counts lives in ConfigSingleton; this fragment runs a second CountDownTimer only to display
 * the time left, and restarts it from the singleton's remaining time whenever the view is
 * recreated. The button's text, Start or Stop, doubles as the state that the click handler acts
 * on.
 */
package com.melnetor.mfdf29a397;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {


    NumberPicker hours;
    NumberPicker minutes;
    TextView sleepTimer;
    TextView hourText;
    TextView minuteText;
    Button timerBtn;
    CountDownTimer countDownTimer;
    ConfigSingleton config;
    View rootView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sleep, container, false);
        hours = rootView.findViewById(R.id.hourPicker);
        minutes = rootView.findViewById(R.id.minutePicker);
        hourText = rootView.findViewById(R.id.hourText);
        minuteText = rootView.findViewById(R.id.minuteText);

        // Wheels that don't wrap keep the choice within 0 to 23 hours and 0 to 59 minutes.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);

        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);


        sleepTimer = rootView.findViewById(R.id.sleepTimerView);
        timerBtn = rootView.findViewById(R.id.sleepTimerBtn);


        config = ConfigSingleton.getInstance();

        // A timer still running in the singleton resumes the countdown from its remaining time
        // instead of offering the pickers.
        if(config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop cancels both the singleton's timer and the display timer, then brings back
                // the pickers.
                if("Stop".contentEquals(timerBtn.getText())) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    // The duration is in milliseconds; for example, 1 h 30 min gives 3,600,000 +
                    // 1,800,000 = 5,400,000. The display timer is given the same value, so it
                    // counts down the same span.
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) +
                            TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) +
                            TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });




        return rootView;
    }


    private void startTimer(long time) {
        // Ticks once a second; a zero duration, from both wheels at 0, finishes at once and brings
        // the pickers back.
        countDownTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // Splits the remainder into hours, minutes and seconds: 5,400,000 ms gives 1 hour,
                // 90 - 60 = 30 minutes and 5,400 - 5,400 = 0 seconds, shown as 01:30:00.
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            public void onFinish() {
                // Clearing the reference lets onDestroyView skip the cancel for a timer that has
                // already ended.
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        // The display timer ends with its views. The config's timer runs on, and onCreateView
        // starts a new display timer from it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Running layout: the countdown replaces the wheels and their labels, which become invisible
     * but keep their space.
     */
    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);

    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }



    /**
     * Confirms the timer; the OK button only dismisses the dialog.
     */
    public void showMsg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sleep Timer Set");
        builder.setMessage("Your sleep timer has been set.");
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
           }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }




}
