/*
 * Builds HTML for showing and printing questions by reading a template from assets and replacing
 * its %name% placeholders with the stem, options, knowledge points, analysis and similar text. The
 * option-based builders lay options out as lettered div blocks, two per row. They measure each
 * option into the shared static width, either from the text's drawn width or, for options holding
 * a .jpg or .png URL, from the bitmap width that Glide reports. The widest value picks the number
 * substituted for \(size). Four of the builders set width back to 0 before returning.
 */
package com.landarix.mprinter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.blankj.utilcode.util.ResourceUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.landarix.mprinter.api.responder.Question;
import com.landarix.mprinter.api.responder.QuestionOption;
import com.landarix.mprinter.api.responder.QuestionPoint;
import com.landarix.mprinter.api.responder.Record;
import com.landarix.mprinter.api.responder.SubjectInfoBean;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtil {
    /**
     * Widest option width found so far, in pixels. Text measurement and Glide callbacks raise it,
     * the size step reads it, and several builders reset it.
     */
    private static int width = 0;
    /**
     * Substituted for %oriImg% when there is no stem image. It is not a URL: it starts with a
     * double quote and adds a display:none style.
     */
    private static final String NO_IMAGE_STYLE = "\" style=\"display:none";

    /**
     * Only options with non-empty text are written, and the letter counter advances only for them,
     * so the letters stay consecutive. For example, options "x", "", "y" give "A. x" and "B. y".
     * An exception while formatting one option is logged and that option is skipped.
     */
    public static String getOptionHtml(ArrayList<QuestionOption> optionList){
        String optionHtml = "";
        int no = 0;
        for (QuestionOption option: optionList) {
            if (!TextUtils.isEmpty(option.getQuestionOption())) {
                try {
                    // %c with no + 65 turns 0 into 'A', 1 into 'B', and so on.
                    String text = String.format("%c. ", no+65) + option.getQuestionOption();
                    no++;
                    optionHtml += "<div class='select_options'><div class='options'><font font-size='15px' class='options_content' color='#333333'>" + text + "</font></div></div>";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return optionHtml;
    }

    /**
     * 获取html题目详情布局
     */
    public static String getQuestionDetailHtml(Context context, String quesHtml, ArrayList<QuestionOption> optionList,
                                   String stemImgUrl, boolean isHttp, final String subject,
                                   final List<QuestionPoint> pointList, final String analysis,
                                   final String comment, final String answer) {
        String detail = ResourceUtils.readAssets2String("QLayout/QuesDetail.html");
        String url = isHttp ? stemImgUrl : "file://" + stemImgUrl;
        StringBuilder options = new StringBuilder();
        if (optionList != null) {
            for (int i = 0; i < optionList.size(); i++) {
                String text = String.format("%c.%s", i + 65, optionList.get(i).getQuestionOption());
                String str = "<div class='select_options'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                // Each even index after 0 starts a new row with clear: both, so options flow two
                // per row: A B / C D / E.
                if (i != 0 && i % 2 == 0) {
                    str = "<div class='select_options' style='clear: both;'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                }
                options.append(str);

                //匹配提取选项中的图片链接
                final Pattern pattern = Pattern.compile("http(s)?://(?!(\\.jpg|\\.png)).+?(\\.jpg|\\.png)");
                final Matcher matcher = pattern.matcher(text);
                if(matcher.find()) {
                    try {
                        String s = matcher.group(0);
                        URL urlImg = new URL(s);
                        // The callback runs whenever Glide delivers the bitmap, separately from
                        // this method's own steps, and raises width to the bitmap's pixel width.
                        Glide.with(context).asBitmap().load(urlImg).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (width < resource.getWidth()){
                                    width = resource.getWidth();
                                }
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }else {
                    TextPaint paint = new TextPaint();
                    //15代表与字体大小一样
                    paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 15.0f);
                    if (width < (paint.measureText(text) + 10)){
                        width = (int) (paint.measureText(text) + 10);
                    }
                }
            }
        }
        int size = 100;

        // Every width below a quarter of the screen is also below half, so the second test
        // overrides the first. The outcome is 50 below half the screen width and 100 otherwise: on
        // a 1080px screen, width 300 gives 50 and width 600 gives 100.
        if (width < (ScreenUtils.getScreenWidth() / 4)){
            size = 25;
        }
        if (width < (ScreenUtils.getScreenWidth() / 2)){
            size = 50;
        }


        StringBuilder point = new StringBuilder();
        // Point names are joined with "-" and the trailing dash is removed, so points "a" and "b"
        // give "a-b".
        if (pointList != null && pointList.size()>0){
            for (QuestionPoint str : pointList) {
                point.append(str.getName()).append("-");
            }
            point.deleteCharAt(point.length() - 1);
        }
        // String.replace is literal and replaces every occurrence. quesHtml, analysis, comment and
        // answer must not be null, because replace throws NullPointerException on a null
        // replacement.
        detail = detail.replace("%stem%", quesHtml);
        if (StringUtils.isEmpty(stemImgUrl)) {
            detail = detail.replace("%oriImg%", NO_IMAGE_STYLE);
        } else {
            detail = detail.replace("%oriImg%", url);
        }
        if (subject != null) {
            detail = detail.replace("%subject%", subject);
        } else {
            detail = detail.replace("%subject%", "");
        }

        detail = detail.replace("%point%", point.toString())
                .replace("%analysis%", analysis)
                .replace("%comment%", comment)
                .replace("%answer%", answer)
                .replace("\\(size)", String.valueOf(size))
                .replace("%options%", options.toString());
        return detail;
    }

    /**
     * 获取html web布局
     */
    public static String getPrintHtml(Context context, String no, String quesHtml, ArrayList<QuestionOption> optionList,
                                         final List<QuestionPoint> pointList, String comment, String analysis){
        // Same as the full overload, with an empty string for %method%.
        return getPrintHtml(context, no, quesHtml, optionList, pointList, comment, analysis, "");
    }

    /**
     * 获取html web布局
     */
    public static String getPrintHtml(Context context, String no, String quesHtml, ArrayList<QuestionOption> optionList,
                                      final List<QuestionPoint> pointList, String comment, String analysis, String method){
        // Measures options and joins points the same way as getQuestionDetailHtml, then fills
        // QuesPrinter.html. A null or empty analysis or comment becomes an empty string, but
        // method and the other values must not be null.
        StringBuilder options = new StringBuilder();
        if (optionList != null) {
            for (int i = 0; i < optionList.size(); i++) {
                String text = String.format("%c.%s", i + 65, optionList.get(i).getQuestionOption());
                String str = "<div class='select_options'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                if (i != 0 && i % 2 == 0) {
                    str = "<div class='select_options' style='clear: both;'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                }
                options.append(str);

                //匹配提取选项中的图片链接
                final Pattern pattern = Pattern.compile("http(s)?://(?!(\\.jpg|\\.png)).+?(\\.jpg|\\.png)");
                final Matcher matcher = pattern.matcher(text);
                if(matcher.find()) {
                    try {
                        String s = matcher.group(0);
                        URL urlImg = new URL(s);
                        Glide.with(context).asBitmap().load(urlImg).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (width < resource.getWidth()){
                                    width = resource.getWidth();
                                }
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }else {
                    TextPaint paint = new TextPaint();
                    //15代表与字体大小一样
                    paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 15.0f);
                    if (width < (paint.measureText(text) + 10)){
                        width = (int) (paint.measureText(text) + 10);
                    }
                }
            }
        }
        int size = 100;
        if (width < (ScreenUtils.getScreenWidth() / 4)){
            size = 25;
        }
        if (width < (ScreenUtils.getScreenWidth() / 2)){
            size = 50;
        }

        StringBuilder point = new StringBuilder();
        if (pointList != null && pointList.size()>0){
            for (QuestionPoint str : pointList) {
                point.append(str.getName()).append("-");
            }
            point.deleteCharAt(point.length() - 1);
        }

        String template = ResourceUtils.readAssets2String("QLayout/QuesPrinter.html");
        String html = template
                .replace("%point%", point.toString())
                .replace("%label%", no)
                .replace("%stem%", quesHtml)
                .replace("%analysis%", TextUtils.isEmpty(analysis)?"":analysis)
                .replace("%comment%", TextUtils.isEmpty(comment)?"":comment)
                .replace("\\(size)", String.valueOf(size))
                .replace("%options%", options.toString())
                .replace("%method%", method);
        // Resets width so the next builder does not inherit this question's widest option.
        width = 0;
        return html;
    }


    /**
     * 获取考试选题
     */
    public static String getQuesCheckHtml(String quesHtml, String stemImgUrl) {
        // The stem image is always treated as a local file path.
        String url =  "file://" + stemImgUrl;
        String detail = ResourceUtils.readAssets2String("QLayout/QuesCheck.html");
        detail = detail.replace("%stem%", quesHtml);
        if (StringUtils.isEmpty(stemImgUrl)) {
            detail = detail.replace("%oriImg%", NO_IMAGE_STYLE);
        } else {
            detail = detail.replace("%oriImg%", url);
        }
        return detail;
    }

    /**
     * 用于加载图片出题干
     */
    public static String getStemHtml(String quesHtml) {
        // Only %stem% is replaced; any other placeholders in Stem.html stay as they are.
        String detail = ResourceUtils.readAssets2String("Stem.html");
        detail = detail.replace("%stem%", quesHtml);
        return detail;
    }

    /**
     * Fills detailTest.html from a SubjectInfoBean.Data. data.getOptions() is iterated without a
     * null check, so it must not be null. Options are written at 10px but measured at 16 scaled
     * pixels plus 15px padding, which gives larger widths than the 15-plus-10 rule used elsewhere.
     */
    public static String getDetailStemHtml(Context context, SubjectInfoBean.Data data, int count) {
        final Pattern pattern = Pattern.compile("http(s)?://(?!(\\.jpg|\\.png)).+?(\\.jpg|\\.png)");

        String detail = ResourceUtils.readAssets2String("detailTest.html");
        detail = detail
                .replace("%stem%", data.getContent())
                .replace("%label%", data.getLabel())
                .replace("%questionId%", data.getQuestionId());


        StringBuilder options = new StringBuilder();
        for (int i = 0; i < data.getOptions().size(); i++) {
            String text = String.format("%c.%s", i + 65, data.getOptions().get(i).getQuestionOption());
            String str = "<div class='select_options'><div><font font-size='10px' color='#333333'>" + text + "</font></div></div>";
            if (i != 0 && i % 2 == 0) {
                str = "<div class='select_options' style='clear: both;'><div><font font-size='10px' color='#333333'>" + text + "</font></div></div>";
            }
            options.append(str);

            final Matcher matcher = pattern.matcher(text);
            if(matcher.find()) {
                try {
                    String s = matcher.group(0);
                    URL urlImg = new URL(s);
                    Glide.with(context).asBitmap().load(urlImg).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (width < resource.getWidth()){
                                width = resource.getWidth();
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }else {
                TextPaint paint = new TextPaint();
                //16代表与字体大小一样
                paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 16.0f);
                if (width < (paint.measureText(text) + 15)) {
                    width = (int) (paint.measureText(text)+15);
                }
            }
        }
        int size1 = 100;

        if (width < (ScreenUtils.getScreenWidth() / 4)){
            size1 = 25;
        }
        if (width < (ScreenUtils.getScreenWidth() / 2)){
            size1 = 50;
        }

        // %no% takes the caller's count, not a value read from data.
        detail = detail.replace("%no%", String.valueOf(count))
                .replace("\\(size)", String.valueOf(size1))
                .replace("%options%", options.toString());
        width = 0;
        return detail;
    }

    /**
     * Objects.requireNonNull throws NullPointerException when the content or label is null. %no%
     * is filled from getCateId, and each point name is followed by "<br />" instead of being
     * joined with dashes.
     */
    public static String getQuestionDetailHtml(Context context, Question question) {
        final Pattern pattern = Pattern.compile("http(s)?://(?!(\\.jpg|\\.png)).+?(\\.jpg|\\.png)");

        String detail = ResourceUtils.readAssets2String("Stem.html");
        detail = detail.replace("%stem%", Objects.requireNonNull(question.getContent()))
                .replace("%label%", Objects.requireNonNull(question.getLabel()));


        StringBuilder options = new StringBuilder();
        if (question.getOptions() != null) {
            for (int i = 0; i < question.getOptions().size(); i++) {
                String text = String.format("%c.%s", i + 65, question.getOptions().get(i).getQuestionOption());
                String str = "<div class='select_options'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                if (i != 0 && i % 2 == 0) {
                    str = "<div class='select_options' style='clear: both;'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
                }
                options.append(str);

                final Matcher matcher = pattern.matcher(text);
                if(matcher.find()) {
                    try {
                        String s = matcher.group(0);
                        URL urlImg = new URL(s);
                        Glide.with(context).asBitmap().load(urlImg).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                if (width < resource.getWidth()){
                                    width = resource.getWidth();
                                }
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }else {
                    TextPaint paint = new TextPaint();
                    //15代表与字体大小一样
                    paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 15.0f);
                    if (width < (paint.measureText(text) + 10)){
                        width = (int) (paint.measureText(text) + 10);
                    }
                }
            }
        }

        StringBuilder point = new StringBuilder();
        if (question.getPoints() != null) {
            for (int i = 0; i < question.getPoints().size(); i++) {
                // For points "a" and "b" this gives "a<br />b<br />".
                point.append(String.format("%s%s", question.getPoints().get(i).getName(), "<br />"));
            }
        }

        int size = 100;

        if (width < (ScreenUtils.getScreenWidth() / 4)){
            size = 25;
        }
        if (width < (ScreenUtils.getScreenWidth() / 2)){
            size = 50;
        }

        detail = detail.replace("%no%", String.valueOf(question.getCateId()))
                .replace("\\(size)", String.valueOf(size))
                .replace("%options%", options.toString())
                .replace("%point%", point.toString());

        // The fields from here on are replaced only when they are non-null; a null field leaves
        // its placeholder text in the returned HTML.
        if (question.getRealCount() != null) {
            detail = detail.replace("%realCount%", String.valueOf(question.getRealCount()));
        }
        if (question.getAnalyse() != null) {
            detail = detail.replace("%analysis%", Objects.requireNonNull(question.getAnalyse()));
        }
        if (question.getMethod() != null) {
            detail = detail.replace("%answer%", question.getMethod());
        }
        if (question.getDiscuss() != null) {
            detail = detail.replace("%comment%", question.getDiscuss());
        }

        // Resets the shared width before returning.
        width = 0;
        return detail;
    }

    /**
     * Works like getDetailStemHtml but reads a Record and writes options at 12px with the options
     * classes. Measurement still uses 16 scaled pixels plus 15px padding, and record.getOptions()
     * must not be null.
     */
    public static String getRecordStemHtml(Context context, Record record, int count) {
        final Pattern pattern = Pattern.compile("http(s)?://(?!(\\.jpg|\\.png)).+?(\\.jpg|\\.png)");

        String detail = ResourceUtils.readAssets2String("detailTest.html");
        detail = detail
                .replace("%stem%", record.getContent())
                .replace("%label%", record.getLabel())
                .replace("%questionId%", record.getQuestionId());


        StringBuilder options = new StringBuilder();
        for (int i = 0; i < record.getOptions().size(); i++) {
            String text = String.format("%c.%s", i + 65, record.getOptions().get(i).getQuestionOption());
            String str = "<div class='select_options'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
            if (i != 0 && i % 2 == 0) {
                str = "<div class='select_options' style='clear: both;'><div class='options'><font font-size='12px' color='#333333' class='options_content'>" + text + "</font></div></div>";
            }
            options.append(str);

            final Matcher matcher = pattern.matcher(text);
            if(matcher.find()) {
                try {
                    String s = matcher.group(0);
                    URL urlImg = new URL(s);
                    Glide.with(context).asBitmap().load(urlImg).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (width < resource.getWidth()){
                                width = resource.getWidth();
                            }
                        }
                    });
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }else {
                TextPaint paint = new TextPaint();
                //16代表与字体大小一样
                paint.setTextSize(context.getResources().getDisplayMetrics().scaledDensity * 16.0f);
                if (width < (paint.measureText(text) + 15)) {
                    width = (int) (paint.measureText(text)+15);
                }
            }
        }
        int size1 = 100;

        if (width < (ScreenUtils.getScreenWidth() / 4)){
            size1 = 25;
        }
        if (width < (ScreenUtils.getScreenWidth() / 2)){
            size1 = 50;
        }

        // %no% takes the caller's count, and width is then reset for the next build.
        detail = detail.replace("%no%", String.valueOf(count))
                .replace("\\(size)", String.valueOf(size1))
                .replace("%options%", options.toString());
        width = 0;
        return detail;
    }
}
