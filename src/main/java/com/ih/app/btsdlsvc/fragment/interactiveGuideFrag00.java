/*
 * Builds the first guide page. onCreateView inflates the page layout and reads the screen height
 * in density-independent units from BaseActivity. It then starts the frame animation held as the
 * background of imageView1. On screens taller than 640 units it also computes and logs a scaled
 * pixel height. Any failure during these steps is logged, and the inflated page is still returned.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ih.app.btsdlsvc.R;
import com.ih.app.btsdlsvc.activity.BaseActivity;
import com.ih.app.btsdlsvc.util.LogDebug;

public class interactiveGuideFrag00 extends Fragment {
    private String TAG = interactiveGuideFrag00.class.getCanonicalName();
    private Context mContext;

    public View mPageView = null;

    private TextView mtxtStepGuid;
    private TextView mtxtOver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();

        mPageView = inflater.inflate(R.layout.guidepage_01, container, false);
        float height = BaseActivity.getPxHeightPerDensity(mContext);

        ImageView iv = (ImageView)mPageView.findViewById(R.id.imageView1);
        try{

            // 640 is the cutoff; at or below it no scaled height is computed.
            if(height >640){

                // image height scaled to the screen height (params are built but not applied)
                int rate = (int)(317 * height / 640 * BaseActivity.getDensity(mContext));
                // Example: height 800 with density 2 gives 317*800/640 = 396.25, times 2 = 792.5,
                // cast down to 792 pixels.
                LogDebug.logd(TAG, "height : "+rate + "/"+height);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT
                        , rate);
            }

            // The cast relies on the layout giving imageView1 an AnimationDrawable background;
            // otherwise the ClassCastException is caught below and the page shows without
            // animation.
            AnimationDrawable frameAnimation = (AnimationDrawable) iv.getBackground();
            frameAnimation.start();
        }catch(Exception e){
            LogDebug.loge(TAG, "Exception:"+e.toString());
        }


        // Returned even when the try block failed, so the pager always receives a view.
        return mPageView;
    }


}
