// Stand-in for an ad SDK's banner view. No ad service is reached: it is a plain placeholder, the
// word "Ad" on a light grey strip 50dp high.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class BannerView extends TextView {

    public BannerView(Context context) {
        super(context);
        int height = Math.round(50 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.DKGRAY);
        setText("Ad");
    }

    public void destroy() {
        Log.d("BannerView", "destroy");
    }
}
