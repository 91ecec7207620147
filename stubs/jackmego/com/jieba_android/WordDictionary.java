package jackmego.com.jieba_android;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stands in for WordDictionary of jieba-android (jackmego.com.jieba_android, not served): the
 * dictionary of the segmenter, held by the served com.huaban:jieba-analysis (its dictionary travels
 * inside its jar, so the AssetManager is not read).
 */
public class WordDictionary {
    private static WordDictionary singleton;
    private final com.huaban.analysis.jieba.WordDictionary dictionary;

    private WordDictionary() {
        dictionary = com.huaban.analysis.jieba.WordDictionary.getInstance();
    }

    public static synchronized WordDictionary getInstance(AssetManager assets) {
        if (singleton == null) {
            singleton = new WordDictionary();
        }
        return singleton;
    }

    /**
     * Adds a user word, kept whole from then on: like jieba's add_word without a frequency, it gets
     * just above the joint frequency of the pieces it was cut into before (or keeps its own, if higher).
     */
    public synchronized void addWord(String word) {
        if (word == null || word.trim().isEmpty()) return;
        String key = word.trim().toLowerCase(Locale.getDefault());
        double pieces = 0;
        for (String piece : new com.huaban.analysis.jieba.JiebaSegmenter().sentenceProcess(key)) {
            pieces += dictionary.getFreq(piece);
        }
        Double own = dictionary.containsWord(key) ? dictionary.freqs.get(key) : null;
        try {
            // the served library puts a word into its trie only through a user dictionary file
            File file = File.createTempFile("jieba_user", ".dict");
            try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                w.write(key + " 1\n");
            }
            dictionary.loadUserDict(file.toPath(), StandardCharsets.UTF_8);
            file.delete();
        } catch (IOException e) {
            return;
        }
        double wanted = pieces + 1e-6;
        dictionary.freqs.put(key, own != null && own > wanted ? own : wanted);
    }
}
