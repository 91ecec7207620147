/*
 * Counts word frequencies across a book's articles and shows the top words both as a ranked list
 * and as a word cloud. loadIfNeeded reads the stopword list on the calling thread. A worker then
 * adds the role titles to the segmenter dictionary, splits every non-empty article body into
 * tokens while posting progress over RxBus, counts the tokens, sorts them by count and keeps up to
 * 100 accepted words. The handler built in onCreateView appends those words to items, refreshes
 * the list and then feeds the cloud one word per message, each message posting the next. onMessage
 * puts the progress text into the open loading dialog.
 */
package com.cyvivan.apk.activity.write.analyzer;
import com.kw.rxbus.RxBus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.LoadingDialog;
import com.cyvivan.apk.activity.view.WordCloudView;
import com.cyvivan.apk.activity.write.treeview.RoleTree;
import com.cyvivan.apk.db.DataSyncManager;
import com.cyvivan.apk.model.sync.articles;
import com.cyvivan.apk.model.sync.roles;
import com.cyvivan.apk.utils.TOOLS;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import event.MessageEvent;

public class Fragment_analyerWordFreq extends Fragment implements RelationAnalyzerView {
    @BindView(R.id.w_wordfreq_listview)
    ListView wordListview;
    @BindView(R.id.w_analyer_wordfreq_cloudview)
    WordCloudView cloudView;
    /**
     * One list shared with the adapter, in descending count order, so an index is also the word's
     * rank; each entry holds "key" (the word) and "value" (a Long count).
     */
    private List<Map<String, Object>> items;
    /**
     * The display value of the first cloud word; every weight is scaled against it.
     */
    private long maxCount = 0;
    private WordAdapter adapter;
    private Handler handler;
    private String bookId;
    private RoleTree roleTree;
    private boolean loaded = false;
    private LoadingDialog loadingDialog;
    /**
     * Kept so that updateMessage can change the text of the dialog already showing.
     */
    private LoadingDialog.Builder loadingDialogBuilder;

    @Override
    public void onMessage(MessageEvent event) {
        // Only progress events are handled, and only while the dialog exists and the text is not
        // empty.
        if(event.getId() == R.string.notify_loading_bar_msg) {
            String msg = (String)event.getData();
            if(!TOOLS.isNullOrEmpty(this.loadingDialog) && !TOOLS.isNullOrEmpty(this.loadingDialogBuilder) && !TextUtils.isEmpty(msg)) {
                this.loadingDialogBuilder.updateMessage(msg);
            }
        }
    }

    public Fragment_analyerWordFreq() {
    }

    @Override
    public void loadIfNeeded(){
        if(this.loaded) {
            return;
        }
        this.showLoading();

        // One stopword per line; trimming and removing spaces lets an entry such as " word " match
        // the bare token. The value 1 only marks that a word is present.
        InputStream myIn = this.getContext().getResources().openRawResource(R.raw.stopwords);
        String stopwordsStr = TOOLS.getInputStreamString(myIn);
        //停用词数组
        List<String> stopwords = Arrays.asList(stopwordsStr.split("\n"));
        final Map<String,Integer> stopfre = new HashMap<String, Integer>();
        for (int i = 0; i < stopwords.size(); i++) {
            stopfre.put(stopwords.get(i).trim().replace(" ",""),1);
        }

        new Thread() {
            @Override
            public void run() {
                //准备分词器的数据
                prepareSegmenter();

                final Map<String,Long> frequencmap = new HashMap<String, Long>();//词频合集
                long nanotime = System.currentTimeMillis();

                //本地获取文章结构
                List<articles> articleList = DataSyncManager.getInstance().getArticleArrInOrder(bookId);
                List<String> wordInbook = new ArrayList<>();
                for (int i = 0; i < articleList.size(); i++) {
                    if(!TextUtils.isEmpty(articleList.get(i).getBody())){
                        //用jieba进行分词
                        ArrayList<String> tokens = jackmego.com.jieba_android.JiebaSegmenter
                                .getJiebaSegmenterSingleton().getDividedString(articleList.get(i).getBody());
                        // Progress text such as "3/12 <title>" is posted after each segmented
                        // article; articles with empty bodies post nothing.
                        RxBus.getDefault().post(new MessageEvent(R.string.notify_loading_bar_msg, (i + 1) + "/" + articleList.size() + " " + articleList.get(i).getTitle()));
                        wordInbook.addAll(tokens);
                    }
                }

                nanotime = System.currentTimeMillis();
                // A missing word starts at 0 and is incremented, so tokens [a, b, a] give a = 2
                // and b = 1.
                for (int i = 0; i < wordInbook.size(); i++) {
                    long value = 0;
                    if(frequencmap.get(wordInbook.get(i)) == null){
                        value = 0;
                    }
                    else{value = (long) frequencmap.get(wordInbook.get(i));}
                    value++;
                    frequencmap.put(wordInbook.get(i),value);
                }

                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                // Turns each count into a "key" and "value" map, the shape items, the adapter and
                // the cloud all read.
                for (String key : frequencmap.keySet()) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("value", frequencmap.get(key));
                    map.put("key", key);
                    list.add(map);
                }
                //排序
                Collections.sort(list, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        long value1 = (Long) o1.get("value");
                        long value2 = (Long) o2.get("value");
                        return (int) (value2 - value1);
                    }
                });

                // las counts only accepted words; stopwords and one-character words are skipped
                // without counting, and the loop stops once 100 have been accepted.
                int las = 0;
                final List<Map<String, Object>> accepted = new ArrayList<Map<String, Object>>();
                for (int i = 0; i < list.size(); i++) {
                    if(las>99){
                        break;
                    }
                    String key = list.get(i).get("key").toString();
                    if(stopfre.get(key) != null){
                        continue;
                    }
                    if(key.length() == 1){
                        continue;
                    }
                    las ++;

                    // The worker collects the words; they are added to items and the adapter is
                    // told on the what == 1 message. The handler is created in onCreateView, so
                    // loading must follow view creation.
                    accepted.add(list.get(i));
                }

                Message m = new Message();
                m.what = 1;
                m.obj = accepted;
                handler.sendMessage(m);

            }
        }.start();

        this.loaded = true;
    }

    /**
     * Runs on the worker thread; if the role tree is present, each role title is added to the
     * segmenter's word dictionary loaded from the app assets.
     */
    private void prepareSegmenter(){
        roleTree = new RoleTree(bookId);
        if(!TOOLS.isNullOrEmpty(roleTree)) {
            List<roles> rolelist = roleTree.flatten();
            jackmego.com.jieba_android.WordDictionary segmenter = jackmego.com.jieba_android.WordDictionary.getInstance(this.getContext().getAssets());

            for (int i = 0; i < rolelist.size(); i++) {
                segmenter.addWord(rolelist.get(i).getTitle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_analyer_wordfreq, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Unlike the data, the list and the loaded flag are reset for every new view, so the next
        // loadIfNeeded repeats the whole analysis.
        this.items = new ArrayList<>();
        this.loaded = false;
        this.adapter = new WordAdapter(this.getContext(), this.items);
        this.wordListview.setAdapter(adapter);
        // A tap colours that word in the cloud and toggles the row's highlight; invalidating makes
        // the list rebuild its rows with the new selection.
        this.wordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                cloudView.setWordsColor(items.get(index).get("key").toString());
                adapter.toggleSelection(index);
                adapter.notifyDataSetInvalidated();
            }
        });

        handler  = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 1){
                    dismissLoading();

                    items.addAll((List<Map<String, Object>>) msg.obj);
                    adapter.notifyDataSetChanged();

                    // The dialog is shown again while the cloud fills and closes when the word
                    // chain ends.
                    showLoading();

                    //模拟异步延迟刷新展示内容
                    Handler handler=new Handler(){
                        public void handleMessage(Message msg) {
                            // After unbind the cloud view is null, so the chain ends and the
                            // dialog closes.
                            if(cloudView == null) {
                                dismissLoading();
                                return;
                            }

                            boolean isVip = DataSyncManager.getInstance().isVip();

                            int wordCount = msg.what;
                            if(msg.what == 0)
                            {
                                wordCount = 0;
                            }
                            // Stops past index 99 or past the last index. With 100 items, indices 0
                            // to 99 are added and index 100 ends the run.
                            if(msg.what > 99 || wordCount>=items.size()) {
                                dismissLoading();
                                return;
                            }

                            if(items.size()==0){
                                return;
                            }
                            double visualValue = (long)items.get(wordCount).get("value");

                            // The top five are spaced above the sixth word's count instead of
                            // using their own counts. With items[5] at 40: index 0 becomes 40 +
                            // 40*5*0.15 = 70, index 1 64, index 4 46.
                            if(wordCount < 5 && 5< items.size()){
                                long dValue = (long)items.get(5).get("value");
                                visualValue = dValue + dValue*(5-wordCount)*0.15;
                                if(wordCount == 0) {
                                    maxCount = (long) visualValue;
                                }
                            }
                            if(wordCount == 0) {
                                maxCount = (long) visualValue;
                            }

                            // Weight runs up to 50 relative to the first word. Continuing the
                            // example: index 0 gets 50, index 1 round(50*64/70) = 46, index 5
                            // round(50*40/70) = 29.
                            long weight = Math.round(50 * (visualValue/maxCount));

                            String showName = items.get(wordCount).get("key").toString();
                            // For non-VIP users the name is passed through strShowLimit with a
                            // limit of 1 and ".." as the suffix.
                            if(!isVip){
                                showName = TOOLS.strShowLimit(showName, 1, "..");
                            }

                            cloudView.addWord(showName , (int) weight);

                            // Posts the next index; the bounds check at the start of the next
                            // message ends the chain.
                            if(wordCount < items.size())
                                this.sendEmptyMessage(wordCount+1);

                            }
                    };
                    // With nothing accepted, the dialog closes and no cloud step is posted.
                    if(!TOOLS.isNullOrEmpty(items)){
                        handler.sendEmptyMessage(0);
                    }
                    else{
                        dismissLoading();
                    }
                }
            }
        };

        return rootView;

    }

    Unbinder unbinder;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //绑定解除
        unbinder.unbind();
    }

    /**
     * Must be called before loadIfNeeded, because the worker and prepareSegmenter read bookId.
     */
    @Override
    public void setData(String bookId) {
        this.bookId = bookId;
    }

    public void dismissLoading() {
        if(!TOOLS.isNullOrEmpty(this.loadingDialog)) {
            this.loadingDialog.cancel();
        }
    }

    /**
     * The builder is created together with the dialog and kept for later message updates.
     */
    public void showLoading() {
        if(TOOLS.isNullOrEmpty(this.loadingDialog)) {
            this.loadingDialogBuilder = new LoadingDialog.Builder(this.getContext())
                    .setMessage("请稍等…")
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false);
            this.loadingDialog = this.loadingDialogBuilder.create();
        }
        this.loadingDialog.show();
    }

    /**
     * Shows each item as its rank, its word (truncated for non-VIP users) and its count; the
     * selected row gets the TAGBG background, and -1 means no row is selected.
     */
    public class WordAdapter extends BaseAdapter {

        int selected = -1;

        public void setItems(List<Map<String, Object>> items) {
            this.items = items;
        }

        List<Map<String, Object>> items;

        LayoutInflater inflater;

        public WordAdapter(Context context, List<Map<String, Object>> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        /**
         * Tapping the selected row again clears the selection; tapping another row moves it there.
         */
        public void toggleSelection(int index){
            if(selected == index){
                selected = -1;
            }
            else{
                selected = index;
            }
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, so a row never keeps the highlight of a
            // recycled view; only the selected row sets a background.
            View rootView = inflater.inflate(R.layout.cell_comm, viewGroup, false);

            LinearLayout rootPanel = (LinearLayout) rootView.findViewById(R.id.cell_comm_LinearLayout);
            TextView nameText = (TextView) rootView.findViewById(R.id.cell_comm_title);
            nameText.setTextColor(Fragment_analyerWordFreq.this.getResources().getColor(R.color.TEXT));
            nameText.setAlpha(0.87F);
            // The rank is index + 1, so index 0 shows as "1. word".
            nameText.setText((i + 1) + ". " + DataSyncManager.getInstance().truncateIfNotVip(items.get(i).get("key").toString()));

            TextView freqText = (TextView) rootView.findViewById(R.id.cell_comm_brief);
            freqText.setTextColor(Fragment_analyerWordFreq.this.getResources().getColor(R.color.TEXT));
            freqText.setAlpha(0.38F);
            freqText.setText("出现 " + items.get(i).get("value") + " 次");

            if (i == selected) {
                rootPanel.setBackgroundColor(Fragment_analyerWordFreq.this.getResources().getColor(R.color.TAGBG));
            }
            return rootView;
        }
    }
}
