package jackmego.com.jieba_android;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stands in for JiebaSegmenter of jieba-android (jackmego.com.jieba_android, not served); the
 * segmentation is done by the served Java port com.huaban:jieba-analysis, whose dictionary travels
 * inside its jar.
 */
public class JiebaSegmenter {
    private static JiebaSegmenter singleton;
    private com.huaban.analysis.jieba.JiebaSegmenter segmenter;

    /** Loads the dictionary in the background, so that the first segmentation finds it ready. */
    public static void init(Context context) {
        new Thread(JiebaSegmenter::getJiebaSegmenterSingleton).start();
    }

    public static synchronized JiebaSegmenter getJiebaSegmenterSingleton() {
        if (singleton == null) {
            singleton = new JiebaSegmenter();
            singleton.segmenter = new com.huaban.analysis.jieba.JiebaSegmenter();
        }
        return singleton;
    }

    /** The words of the text in order (jieba's accurate mode). */
    public ArrayList<String> getDividedString(String text) {
        return new ArrayList<>(segmenter.sentenceProcess(text));
    }
}
