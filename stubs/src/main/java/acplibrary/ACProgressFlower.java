// Stand-in for acplibrary's ACProgressFlower (loading dialog library, not served). Only the
// Builder calls the app makes; the dialog is the plain one of ACProgressBaseDialog.
package acplibrary;

import android.content.Context;
import android.graphics.Color;

public class ACProgressFlower extends ACProgressBaseDialog {

    private ACProgressFlower(Builder builder) {
        super(builder.mContext, builder.mThemeColor, builder.mFadeColor);
        setMessage(builder.mText);
    }

    public static class Builder {
        private Context mContext;
        private int mThemeColor = Color.WHITE;
        private int mFadeColor = Color.DKGRAY;
        private String mText;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder direction(int direction) {
            return this;
        }

        public Builder themeColor(int themeColor) {
            mThemeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            mFadeColor = fadeColor;
            return this;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(this);
        }
    }
}
