/*
 * Builds the fourth guide page. It inflates its layout and, when the door type is ROUND_TYPE,
 * replaces imageView1's background with the round-door animation. It then starts the frame
 * animation that view holds. For heights above 640 density-independent units it computes and logs
 * a pixel height scaled from 317. Failures are logged, and the inflated page is still returned.
 */
package com.ih.app.btsdlsvc.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.global.doorGlobal;
import com.ih.app.btsdlsvc.util.LogDebug;

public class interactiveGuideFrag03 extends Fragment {
    private String TAG = interactiveGuideFrag03.class.getCanonicalName();
    private Context mContext;

    public View mPageView = null;

    private ImageView iv = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();

        mPageView = inflater.inflate(R.layout.guidepage_04, container, false);
        float height = BaseActivity.getPxHeightPerDensity(mContext);

        try {
            iv = (ImageView) mPageView.findViewById(R.id.imageView1);

            // Must run before the background is fetched below; otherwise the layout's default
            // animation would be started instead.
            if(doorGlobal.mDoorType == doorGlobal.DoorTypes.ROUND_TYPE) {
                if (iv != null) {
                    iv.setBackgroundResource(R.drawable.guidepage_0402_ani);
                }
            }

            if(height >640){

                // image height scaled to the screen height (params are built but not applied)
                int rate = (int)(height * 317 / 640 * BaseActivity.getDensity(mContext));
                // Example: height 800 with density 1.5 gives 800*317/640 = 396.25, times 1.5 =
                // 594.375, cast down to 594.
                LogDebug.logd(TAG, "height : "+rate);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT
                        , rate);
            }

            // The cast needs an AnimationDrawable background; anything else, or a missing view,
            // ends in the catch with no animation.
            AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
            frameAnimation.start();
        }catch(Exception e){
            LogDebug.loge(TAG, "Exception:"+e.toString());
        }



        return mPageView;
    }

    @Override
    public void onDestroyView() {
        // Adds nothing beyond the superclass.
        super.onDestroyView();


    }
}
