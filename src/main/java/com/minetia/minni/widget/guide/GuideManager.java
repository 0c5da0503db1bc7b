/*
 * Shows one-time guide overlays on four fragments. Each public guide method checks a per-guide
 * preference flag, decodes bitmaps that match the current language, and chains them into
 * MinniGuideViewRequest lists anchored to views of the fragment. It then adds a GBGuideView that
 * fills the activity's content frame and hands it those lists. check records a guide as shown
 * before it is built, so each method's catch block calls reset to let a guide that failed be
 * offered again. getFitLocalBitmap picks the image variant for the language, and the createFitSpan
 * helpers build white SpannableStrings with up to two text sizes.
 */
package com.minetia.minni.widget.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import com.minetia.minni.core.R;
import com.minetia.minni.fragment.ChatListFragment;
import com.minetia.minni.fragment.FriendListFragment;
import com.minetia.minni.fragment.HomeFragment;
import com.minetia.minni.fragment.SearchMatchingFragment;
import com.minetia.minni.utils.Preferences;
import com.minetia.minni.utils.Utils;

import java.util.ArrayList;

public class GuideManager {

    /**
     * Preference keys, one per guide; the numeric suffix matches the guide method that reads it,
     * and a stored true marks that guide as already shown.
     */
    private static String Key_Guide_003 = "Key_Guide_003";
    private static String Key_Guide_005 = "Key_Guide_005";
    private static String Key_Guide_006 = "Key_Guide_006";
    private static String Key_Guide_010 = "Key_Guide_010";

    /**
     * When true, check returns true even for guides already marked as shown, so each guide appears
     * on every call.
     */
    private static boolean debug = false;

    /**
     * Builds the home guide as one request list holding three groups: a circle, path and text
     * chain on ivLeft, the same on ivRight, and a single text image tied to svContent. The
     * fragment must be attached and have a view, since getActivity() and getView() are
     * dereferenced directly; any exception clears Key_Guide_003.
     */
    public static void guideWithHomePage_003(HomeFragment homeFragment) {
        try {
            // check also writes the flag, so the guide counts as shown before any of it is built.
            if (!check(Key_Guide_003)) return;

            ArrayList<GBGuideView.GBGuideViewRequest> requests;
            // The overlay goes on the activity's content frame rather than the fragment's view, so
            // it covers the whole content area.
            ViewGroup root = (ViewGroup) homeFragment.getActivity().findViewById(android.R.id.content);
            final GBGuideView guideView = new GBGuideView(homeFragment.getActivity());

            //创建蒙板第一层
            {
                //蒙板数据
                requests = new ArrayList<>();

                //关联View
                View relatedView = homeFragment.getView().findViewById(R.id.ivLeft);
                Bitmap image = BitmapFactory.decodeResource(homeFragment.getResources(), R.drawable.chat_page_circle);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image, 5, 0, 0);

                Bitmap image2 = BitmapFactory.decodeResource(homeFragment.getResources(), R.drawable.cm01_green_path);
                // Passing the previous request instead of a View anchors this image to that
                // request, which links circle, path and text into a chain.
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2, 0, 0);

                Bitmap image3 = getFitLocalBitmap(homeFragment.getContext(), R.drawable.cm01_green_content_cn, R.drawable.cm01_green_content, R.drawable.cm01_green_content_eng);
                // offsetX is half the text image's width: a 300 px wide bitmap gives 150.
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(request2, image3, 2, image3.getWidth() / 2, 0);

                requests.add(request);
                requests.add(request2);
                requests.add(request3);
            }
            {
                //关联View
                View relatedView = homeFragment.getView().findViewById(R.id.ivRight);
                Bitmap image = BitmapFactory.decodeResource(homeFragment.getResources(), R.drawable.matching_page_circle);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image, 5, 0, 0);

                Bitmap image2 = BitmapFactory.decodeResource(homeFragment.getResources(), R.drawable.cm01_pink_path);
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2, 0, 0);


                Bitmap image3 = getFitLocalBitmap(homeFragment.getContext(), R.drawable.cm01_pink_content_cn, R.drawable.cm01_pink_content, R.drawable.cm01_pink_content_eng);
                // offsetY adds half the path height to half the text height: heights of 100 and 60
                // px give 50 + 30 = 80.
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(request2, image3, 3, 0, image2.getHeight() / 2 + image3.getHeight() / 2);

                requests.add(request);
                requests.add(request2);
                requests.add(request3);
            }
            {
                //关联View
                View relatedView = homeFragment.getView().findViewById(R.id.svContent);
                //请求
                Bitmap image = getFitLocalBitmap(homeFragment.getContext(), R.drawable.cm01_lingling_cn, R.drawable.cm01_lingling, R.drawable.cm01_lingling_eng);
                // offsetY is minus the image's full height, for example -120 for a 120 px tall
                // bitmap.
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(relatedView, image, 2, 0, -image.getHeight());

                requests.add(request3);
            }

            // The overlay is attached only after every request has been built, so an exception
            // while decoding or looking up views leaves nothing on screen.
            root.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // All three groups go in a single call, so they form one layer.
            guideView.addGuideRequests(requests);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag that check set lets the guide be attempted again on a later call.
            GuideManager.reset(Key_Guide_003);
        }
    }

    /**
     * Chat list guide built the same way as the home guide: circle, line and bubble chains on
     * ivLeft and ivRight, sent as one request list, with Key_Guide_005 cleared on failure.
     */
    public static void guideWithChatListPage_005(ChatListFragment chatListFragment) {
        try {
            if (!check(Key_Guide_005)) return;

            ArrayList<GBGuideView.GBGuideViewRequest> requests;
            ViewGroup root = (ViewGroup) chatListFragment.getActivity().findViewById(android.R.id.content);
            final GBGuideView guideView = new GBGuideView(chatListFragment.getActivity());

            //创建蒙板第一层
            {
                //蒙板数据
                requests = new ArrayList<>();

                //关联View
                View relatedView = chatListFragment.getView().findViewById(R.id.ivLeft);
                Bitmap image = BitmapFactory.decodeResource(chatListFragment.getResources(), R.drawable.chatlist_left_circle);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image, 5, 0, 0);

                Bitmap image2 = BitmapFactory.decodeResource(chatListFragment.getResources(), R.drawable.cm03_line_a);
                // Shifts the line right by a third of its width, e.g. 30 for a 90 px image; the
                // right-hand chain uses the mirrored value.
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2, image2.getWidth() / 3, 0);

                Bitmap image3 = getFitLocalBitmap(chatListFragment.getContext(), R.drawable.cm03_friendbubble_cn, R.drawable.cm03_friendbubble, R.drawable.cm03_friendbubble_eng);
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(request2, image3, 2, 0, 0);

                requests.add(request);
                requests.add(request2);
                requests.add(request3);
            }
            {
                //关联View
                View relatedView = chatListFragment.getView().findViewById(R.id.ivRight);
                Bitmap image = BitmapFactory.decodeResource(chatListFragment.getResources(), R.drawable.chatlist_right_circle);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image, 5, 0, 0);

                Bitmap image2 = BitmapFactory.decodeResource(chatListFragment.getResources(), R.drawable.cm03_line_b);
                // Unary minus applies before the division and integer division truncates toward
                // zero, so a 91 px line gives -91 / 3 = -30.
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2, -image2.getWidth() / 3, 0);


                Bitmap image3 = getFitLocalBitmap(chatListFragment.getContext(), R.drawable.cm03_homebubble_cn, R.drawable.cm03_homebubble, R.drawable.cm03_homebubble_eng);
                // A twentieth of the bubble height, negated: a 200 px bubble gives -10.
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(request2, image3, 2, 0, -image3.getHeight() / 20);

                requests.add(request);
                requests.add(request2);
                requests.add(request3);
            }

            root.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            guideView.addGuideRequests(requests);
        } catch (Exception e) {
            e.printStackTrace();
            GuideManager.reset(Key_Guide_005);
        }
    }

    /**
     * Builds the friend list guide as two request lists passed in separate calls: first a pointer
     * image on llCenter with its text, then a button image on the add-friend item inside listView
     * with its text.
     */
    public static void guideWithFriendListPage_006(FriendListFragment friendListFragment) {
        try {
            if (!check(Key_Guide_006)) return;

            ArrayList<GBGuideView.GBGuideViewRequest> requests;
            ArrayList<GBGuideView.GBGuideViewRequest> requests2;
            ViewGroup root = (ViewGroup) friendListFragment.getActivity().findViewById(android.R.id.content);
            final GBGuideView guideView = new GBGuideView(friendListFragment.getActivity());

            //创建蒙板第一层
            {
                //蒙板数据
                requests = new ArrayList<>();

                //关联View
                View relatedView = friendListFragment.getView().findViewById(R.id.llCenter);
                Bitmap image = BitmapFactory.decodeResource(friendListFragment.getResources(), R.drawable.pull_down_sharp);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image, 5, 0, 0);

                Bitmap image2 = getFitLocalBitmap(friendListFragment.getContext(), R.drawable.cm04a_main_cn, R.drawable.cm04a_main, R.drawable.cm04a_main_eng);
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2, 0, 0);

                requests.add(request);
                requests.add(request2);
            }
            //第二层
            {
                requests2 = new ArrayList<>();
                //关联View
                View listView = friendListFragment.getView().findViewById(R.id.listView);
                // Searches only inside listView, so tvAddFriend must belong to an item the list
                // currently holds.
                View relatedView = listView.findViewById(R.id.tvAddFriend);
                // This image has only an English variant and a default, chosen by the same en_US
                // test that getFitLocalBitmap uses.
                Bitmap image1 = BitmapFactory.decodeResource(friendListFragment.getResources(), Utils.getLanguage().equals("en_US") ? R.drawable.add_frd_btm_sharp_eng : R.drawable.add_frd_btm_sharp);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView, image1, 5, 0, 0);
                Bitmap image2 = getFitLocalBitmap(friendListFragment.getContext(), R.drawable.cm04b_main_cn, R.drawable.cm04b_main, R.drawable.cm04b_main_eng);
                // offsetX is half the text width minus half the button image width: 400 and 120 px
                // give 200 - 60 = 140.
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 2,
                        image2.getWidth() / 2 - image1.getWidth() / 2, 0);

                requests2.add(request);
                requests2.add(request2);
            }

            root.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            guideView.addGuideRequests(requests);
            // Two calls in this order keep the layers apart: the llCenter list first, the
            // add-friend list second.
            guideView.addGuideRequests(requests2);
        } catch (Exception e) {
            e.printStackTrace();
            GuideManager.reset(Key_Guide_006);
        }
    }

    /**
     * Builds the match search guide as three request lists: two text images anchored to the
     * content frame, then one layer holding a gift chain on ivPresent and a rating chain on the
     * last card in cardStack. The card stack must hold at least one card when this runs.
     */
    public static void guideWithSearchMatchPage_010(SearchMatchingFragment searchMatchFragment) {
        try {
            if (!check(Key_Guide_010)) return;

            ArrayList<GBGuideView.GBGuideViewRequest> requests;
            ArrayList<GBGuideView.GBGuideViewRequest> requests2;
            ArrayList<GBGuideView.GBGuideViewRequest> requests3;
            ViewGroup root = (ViewGroup) searchMatchFragment.getActivity().findViewById(android.R.id.content);
            final GBGuideView guideView = new GBGuideView(searchMatchFragment.getActivity());

            BitmapFactory.decodeResource(searchMatchFragment.getResources(), R.drawable.down_arrow_w);

            //创建蒙板第一层
            final View relatedView = searchMatchFragment.getActivity().findViewById(android.R.id.content);
            {
                //蒙板数据
                requests = new ArrayList<>();
                Bitmap image2 = getFitLocalBitmap(searchMatchFragment.getContext(), R.drawable.cm02a_main_cn, R.drawable.cm02a_main, R.drawable.cm02a_main_eng);
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(relatedView, image2, 5, 0, 0);

                requests.add(request2);


            }
            //第二层
            {
                requests2 = new ArrayList<>();
                Bitmap image2 = getFitLocalBitmap(searchMatchFragment.getContext(), R.drawable.cm02b_main_cn, R.drawable.cm02b_main, R.drawable.cm02b_main_eng);
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(relatedView, image2, 5, 0, 0);
                requests2.add(request2);
            }


            //第三层
            {
                requests3 = new ArrayList<>();
                //关联View
                View relatedView3 = searchMatchFragment.getActivity().findViewById(R.id.ivPresent);
                Bitmap image = BitmapFactory.decodeResource(searchMatchFragment.getResources(), R.drawable.popup_white_gift);
                //请求
                MinniGuideViewRequest request = new MinniGuideViewRequest(relatedView3, image, 5, 0, 0);

                Bitmap image2 = BitmapFactory.decodeResource(searchMatchFragment.getResources(), R.drawable.cm02c_lineb);
                // offsetX is a third of the line width, e.g. 40 for a 120 px image.
                MinniGuideViewRequest request2 = new MinniGuideViewRequest(request, image2, 1, image2.getWidth() / 3, 0);

                Bitmap image3 = getFitLocalBitmap(searchMatchFragment.getContext(), R.drawable.cm02c_giftbubble_cn, R.drawable.cm02c_giftbubble, R.drawable.cm02c_giftbubble_eng);
                // offsetY sums a twentieth of the bubble height and half the line height: 200 and
                // 80 px give 10 + 40 = 50.
                MinniGuideViewRequest request3 = new MinniGuideViewRequest(request2, image3, 1, 0, image3.getHeight() / 20 + image2.getHeight() / 2);

                requests3.add(request);
                requests3.add(request2);
                requests3.add(request3);

                // last card in the stack
                ViewGroup cardStack = (ViewGroup) searchMatchFragment.getView().findViewById(R.id.cardStack);
                // Takes the child at getChildCount() - 1; with an empty stack that index is -1,
                // getChildAt returns null, and the exception from the next line falls into the
                // catch below, which resets Key_Guide_010.
                View lastItem = ((ViewGroup) searchMatchFragment.getView().findViewById(R.id.cardStack)).getChildAt(cardStack.getChildCount() - 1);
                View relatedView2 = lastItem.findViewById(R.id.tvMatchRating);
                Bitmap imageA = BitmapFactory.decodeResource(searchMatchFragment.getResources(), R.drawable.cm02c_linea);
                // offsetX is minus the line's full width; offsetY is evaluated left to right in
                // integers from the rating view's width, with unary minus first: a 180 px view
                // gives -180 / 2 = -90, times 8 = -720, divided by 9 = -80.
                GBGuideView.GBGuideViewRequest request4 = new MinniGuideViewRequest(relatedView2, imageA, 1, -imageA.getWidth(), -relatedView2.getWidth() / 2 * 8 / 9);
                // Of all requests built in this class, only this one sets this flag.
                request4.setNeedHighLightDependency(true);
                Bitmap image4 = getFitLocalBitmap(searchMatchFragment.getContext(), R.drawable.cm02c_lovebubble_cn, R.drawable.cm02c_lovebubble, R.drawable.cm02c_lovebubble_eng);
                // offsetY is a twentieth of the bubble height, e.g. 10 for a 200 px bubble.
                MinniGuideViewRequest request5 = new MinniGuideViewRequest(request4, image4, 1, 0, image4.getHeight() / 20);

                requests3.add(request4);
                requests3.add(request5);
            }

            root.addView(guideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            guideView.addGuideRequests(requests);
            guideView.addGuideRequests(requests2);
            // Three calls in order: the first text image, the second, then the gift and rating
            // chains together.
            guideView.addGuideRequests(requests3);
        } catch (Exception e) {
            e.printStackTrace();
            GuideManager.reset(Key_Guide_010);
        }
    }

    /**
     * Request type that sets center alignment and the shared font face by default; its public
     * constructors limit the anchor to a View or an earlier request and the content to a Bitmap or
     * SpannableString, with optional text width and alignment.
     */
    private static class MinniGuideViewRequest extends GBGuideView.GBGuideViewRequest {

        /**
         * Static, so every instance shares it; the private constructor reads it each time a
         * request is built.
         */
        private static Typeface fontFace;

        private Typeface getFontFace() {
            return fontFace;
        }

        /**
         * Every public constructor delegates here: arguments go to the base request, then the font
         * face and ALIGN_CENTER are applied as defaults.
         */
        private MinniGuideViewRequest(Object relatedTarget, Object target, int guideShowType, int offsetX, int offsetY) {
            super(relatedTarget, target, guideShowType, offsetX, offsetY);
            setFontFace(getFontFace());
            setAlignment(Layout.Alignment.ALIGN_CENTER);
        }

        public MinniGuideViewRequest(View relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
        }

        public MinniGuideViewRequest(View relatedView, Bitmap bitmap, int guideShowType, int offsetX, int offsetY) {
            this((Object) relatedView, (Object) bitmap, guideShowType, offsetX, offsetY);
        }

        public MinniGuideViewRequest(GBGuideView.GBGuideViewRequest relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
        }

        public MinniGuideViewRequest(GBGuideView.GBGuideViewRequest relatedView, Bitmap bitmap, int guideShowType, int offsetX, int offsetY) {
            this((Object) relatedView, (Object) bitmap, guideShowType, offsetX, offsetY);
        }

        /**
         * textWidth is set after the core constructor, on top of its defaults.
         */
        public MinniGuideViewRequest(View relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY, int textWidth) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
            setTextWidth(textWidth);
        }

        public MinniGuideViewRequest(GBGuideView.GBGuideViewRequest relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY, int textWidth) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
            setTextWidth(textWidth);
        }

        /**
         * The alignment argument is set after the core constructor has set ALIGN_CENTER, so it
         * replaces that default.
         */
        public MinniGuideViewRequest(View relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY, int textWidth, Layout.Alignment alignment) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
            setTextWidth(textWidth);
            setAlignment(alignment);
        }

        public MinniGuideViewRequest(GBGuideView.GBGuideViewRequest relatedView, SpannableString spannableString, int guideShowType, int offsetX, int offsetY, int textWidth, Layout.Alignment alignment) {
            this((Object) relatedView, (Object) spannableString, guideShowType, offsetX, offsetY);
            setTextWidth(textWidth);
            setAlignment(alignment);
        }
    }

    //util
    private static Bitmap getFitLocalBitmap(Context c, int local_image, int local_chinese, int local_eng) {
        // As coded, local_image is used for zh_CN, local_chinese for zh_TW and local_eng for
        // en_US; callers pass the _cn, plain and _eng resources in that order. resId stays 0 for
        // any other language.
        int resId = 0;
        if (Utils.getLanguage().equals("en_US")) {
            resId = local_eng;
        } else if (Utils.getLanguage().equals("zh_CN")) {
            resId = local_image;
        } else if (Utils.getLanguage().equals("zh_TW")) {
            resId = local_chinese;
        }

        return BitmapFactory.decodeResource(c.getResources(), resId);
    }

    /**
     * When the value read for the key is false, stores true and returns true so the guide shows;
     * when it is already true, returns debug. Because the flag is written before the caller builds
     * anything, callers reset it on failure.
     */
    private static boolean check(String guideKey) {
        boolean guide003ed = Preferences.getInstacne().getValues(guideKey, false);
        if (guide003ed) return debug;
        else {
            Preferences.getInstacne().setValues(guideKey, true);
        }
        return true;
    }

    /**
     * Writes false for the key, so the next check on it returns true and the guide shows again.
     */
    public static void reset(String key) {
        Preferences.getInstacne().setValues(key, false);
    }

    /**
     * Reads a dimension resource and casts it to int, dropping the fraction (14.7 px becomes 14);
     * gives 0 when context is null.
     */
    private static int getDimension(Context context, int dimension) {
        return context != null ? (int) context.getResources().getDimension(dimension) : 0;
    }

    /**
     * Single-size variant: null as the second text means the whole string uses applyFont's size.
     */
    private static SpannableString createFitSpan(Context context, String text, int applyFont) {
        return createFitSpan(text, null, getDimension(context, applyFont), 0);
    }

    /**
     * Two-size variant: both sizes are resolved from dimension resources through context.
     */
    private static SpannableString createFitSpan(Context context, String text, String textL2, int applyFont, int applyFontL2) {
        return createFitSpan(text, textL2, getDimension(context, applyFont), getDimension(context, applyFontL2));
    }

    /**
     * 白色文本，textL2 部分使用第二字号
     *
     * @param text   文本
     * @param textL2 使用第二字号的文本
     * @param applyF 字号 px
     * @param applyC textL2 的字号 px
     * @return ss
     */
    private static SpannableString createFitSpan(String text, String textL2, int applyF, int applyC) {
        // Any exception, such as the one a null text raises, is printed and the method returns
        // null, so callers must allow for a null span.
        try {
            SpannableString spannableString = new SpannableString(text);

            //color
            spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // start and end stay 0 when textL2 is null, which skips the two-size branch and leaves
            // the last span covering the whole text.
            int start = 0;
            int end = 0;
            if (textL2 != null) {
                start = text.indexOf(textL2);
                // If textL2 is not found, start is -1 and end is 0, so only the final applyF span
                // is set, over the whole text. Example: text "Hello World" with textL2 "World"
                // gives start 6 and end 11.
                end = start == -1 ? 0 : start + textL2.length();
            }

            // The start != end test also skips an empty textL2, whose indexOf result is 0.
            if (start != -1 && start != end) {
                // The false flag makes both sizes pixels rather than dip.
                spannableString.setSpan(new AbsoluteSizeSpan(applyF, false), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(applyC, false), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Covers the text after textL2, or all of it when no second-size part was marked; when
            // textL2 ends the text the span is empty (11 to 11 in the example).
            spannableString.setSpan(new AbsoluteSizeSpan(applyF, false), end, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
