/*
 * Animation listener that, when an image's animation ends, moves an AutoSwitchImageView to its
 * next image and fades it in. After the fade it reposts the view's SlideRunnable, which schedules
 * the following switch.
 */
package app.media;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.nordetor.mjxxyydd.utilitis.AutoSwitchImageView;

import java.util.Random;

public class SlideshowListener implements Animation.AnimationListener {
    public final AutoSwitchImageView imageView;
    public final AutoSwitchImageView.SlideRunnable slides;

    public SlideshowListener(AutoSwitchImageView imageView, AutoSwitchImageView.SlideRunnable slides) {
        this.imageView = imageView;
        this.slides = slides;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (imageView.random) {
            // Random mode can pick the same index again.
            imageView.index = new Random().nextInt(imageView.images.length);
        } else {
            // In order mode the index wraps from the last image to 0 only when loop is set.
            // Without loop it stays on the last image: with 3 images, index 2 remains 2.
            if (imageView.index == imageView.images.length - 1 && imageView.loop) {
                imageView.index = 0;
            } else if (imageView.index < imageView.images.length - 1) {
                imageView.index++;
            }
        }
        imageView.setImageResource(imageView.images[imageView.index]);
        //开始渐渐显示此背景
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        // setFillAfter keeps the fully opaque state after the fade ends.
        aa.setDuration(830);
        aa.setFillAfter(true);
        imageView.startAnimation(aa);
        //设置监听器
        aa.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //淡入结束5.5s后运行下一次切换
                imageView.postDelayed(slides, 5500);
            }
        });
    }
}
