/*
 * Button that, once started, disables itself and counts down sixty seconds, showing the whole
 * seconds left on each tick and re-enabling with its prompt text when the timer finishes.
 */
package cn.zenrevik.tingshucar.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import cn.zenrevik.tingshucar.R;

public class VerificationCodeView extends Button {
    /**
     * Read only when the timer below is built, so later changes leave the 60 000 ms duration
     * unchanged.
     */
    private int time = 60;
    private CountDownTimer countDownTimer = new CountDownTimer(time*1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59 400 ms left shows as 59s.
            String timeStr = String.valueOf((int) (millisUntilFinished/1000));
            setText(timeStr+"s");
            setTextColor(getResources().getColor(R.color.kw_title_color_default));
        }

        @Override
        public void onFinish() {
            setEnabled(true);
            setText("获取验证码");
        }
    };

    public VerificationCodeView(Context context) {
        this(context, null);
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void cancel(){
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }

    public void start(){
        setEnabled(false);
        countDownTimer.start();
    }
}
