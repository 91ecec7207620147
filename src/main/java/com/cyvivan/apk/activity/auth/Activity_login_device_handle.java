/*
 * Lists the account's signed-in devices (login tokens) and lets the user force a device other than
 * the current one to log out. setUpViewAndData starts with an empty list and adapter, then asks
 * DataSyncManager for the token list. The reply arrives asynchronously through getMsgDone, which
 * parses it into tokens and nowToken and refreshes the adapter. Tapping a row's close button opens
 * a confirmation popup; confirming sends that token's id for deletion, and a successful delete
 * triggers a fresh fetch. The loading bar is shown before each request and hidden on each done or
 * error event.
 */
package com.cyvivan.apk.activity.auth;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvivan.apk.Activity_base;
import com.cyvivan.apk.R;
import com.cyvivan.apk.activity.view.ConfirmPopup;
import com.cyvivan.apk.db.DataSyncManager;

import event.MessageEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_login_device_handle extends Activity_base {

  /**
   * Each map is one server row, read for the keys id, name, created_at and json_data; the whole
   * list is replaced on each successful fetch.
   */
  private List<Map<String, String>> tokens;
  private DeviceAdapter adapter;
  /**
   * The entry for this device, set only by handleTokenList; getView compares its id with each
   * row's id.
   */
  private Map<String, String> nowToken;

  @BindView(R.id.auth_login_device_list_view)
  ListView tokenListView;


  /**
   * Expects a reply with a list under allToken and an object under nowToken. On a parse error the
   * stack trace is printed, tokens and nowToken keep their previous values, and the adapter is
   * refreshed anyway.
   */
  private void handleTokenList(Object ret) {
    String json = ret.toString();
    Map<String, Object> result = null;
    try {
      result = DataSyncManager.getInstance().jsonMapper.readValue(json, Map.class);
      this.tokens = (List<Map<String, String>>) result.get("allToken");
      this.nowToken = (Map<String, String>) result.get("nowToken");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // setItems is needed because tokens now refers to a new list, not the one the adapter was
    // built with.
    adapter.setItems(this.tokens);
    adapter.notifyDataSetChanged();
  }

  private void requestTokenList() {
    loadingBarShow();
    DataSyncManager.getInstance().fetchTokenList();
  }

  /**
   * position indexes tokens as drawn; the row is read again when the user confirms.
   */
  private void showLogoutConfirm(final int position) {
    mPopCommitWin = new ConfirmPopup(this, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.pop_commit_cancel:// 取消
            mPopCommitWin.dismiss();
            break;
          case R.id.pop_commit_commit:// 删除
            // Only the one chosen token is deleted, wrapped in a list because deleteTokens takes
            // several ids.
            final Map<String, String> tokenInfo = tokens.get(position);
            String id = tokenInfo.get("id");
            List<String> tokenIds = new ArrayList<>();
            tokenIds.add(id);
            loadingBarShow();
            // The list is not edited locally; the delete-done event in getMsgDone reloads it from
            // the server.
            DataSyncManager.getInstance().deleteTokens(tokenIds);
            mPopCommitWin.dismiss();
            break;

          default:
            break;
        }
      }
    });
    Map<String, String> tokenInfo = this.tokens.get(position);
    String msg = tokenInfo.get("name");
    // The message is the device name followed by a second line warning that the device will be
    // forced to log out.
    mPopCommitWin.setMessage(msg + "\n【 该设备将强制登出 】");
    ViewGroup rootview = (ViewGroup) getWindow().getDecorView();
    mPopCommitWin.showAtLocation(rootview, Gravity.CENTER, 0, 0);
  }

  @Override
  public void getMsgDone(MessageEvent messageEvent) {
    // Event codes are string resource ids; only these four token events are handled and any other
    // code is ignored.
    if (messageEvent.getCode() == R.string.notify_token_listDone) {
      loadingBarCancel();
      handleTokenList(messageEvent.getData());
    } else if (messageEvent.getCode() == R.string.notify_token_listErr) {
      loadingBarCancel();
    }    else if (messageEvent.getCode() == R.string.notify_token_delDone) {
      loadingBarCancel();
      requestTokenList();
    }    else if (messageEvent.getCode() == R.string.notify_token_delErr) {
      loadingBarCancel();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event) {
    // Back finishes the activity explicitly, and the event is still passed on to the superclass.
    if(event.getKeyCode()== KeyEvent.KEYCODE_BACK){
      finish();
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void setUpViewAndData(@Nullable Bundle savedInstanceState) {
    setContentView(R.layout.activity_auth_device_handle);
    // The adapter is built on this empty list, so it shows zero rows until the first fetch
    // returns.
    this.tokens = new ArrayList<Map<String, String>>();
    this.adapter = new DeviceAdapter(this.getBaseContext(), this.tokens);
    this.tokenListView.setAdapter(this.adapter);
    requestTokenList();
  }

  public class DeviceAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<Map<String, String>> items;


    public void setItems(List<Map<String, String>> items) {
      this.items = items;
    }

    private DeviceAdapter(Context context, List<Map<String, String>> items) {
      this.items = items;
      this.inflater = LayoutInflater.from(context);    // 初使化布局器
    }

    @Override
    public int getCount() {
      return this.items.size();
    }

    @Override
    public Object getItem(int i) {
      return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The row id is just the position, not the token's id.
      return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      // A new row view is inflated on every call; convertView is not reused.
      View v = inflater.inflate(R.layout.cell_comm, parent, false);        // 根据布局文件实例化view

      String jsonStr = this.items.get(position).get("json_data");
      final Map<String, String> tokenInfo = new Gson().fromJson(jsonStr, new TypeToken<Map<String, String>>(){}.getType());
      String nowTokenId = nowToken.get("id");
      String itemTokenId = this.items.get(position).get("id");
      // Marks the row whose id equals the current device's id. That row gets a prefix and a
      // highlight colour, and its close button is hidden, so this screen cannot log out the device
      // in use.
      final boolean isNowToken = nowTokenId.equals(itemTokenId);

      TextView textView = (TextView) v.findViewById(R.id.cell_comm_title);        // 操作view控件
      textView.setAlpha(0.87f);
      String tokenName = this.items.get(position).get("name");
      if (isNowToken) {
        tokenName = "本机：" + tokenName;
        textView.setTextColor(getResources().getColor(R.color.ROLESTAGED));
      }
      textView.setText(tokenName);

      TextView checkTime = (TextView) v.findViewById(R.id.cell_comm_brief);
      checkTime.setAlpha(0.38f);
      // created_at is shown as received, after a fixed label.
      checkTime.setText("登录于：" + this.items.get(position).get("created_at"));

      ImageButton moreBtn = v.findViewById(R.id.cell_comm_more_btn);
      moreBtn.setVisibility(View.VISIBLE);
      moreBtn.setAlpha(0.18f);
      moreBtn.setImageResource(R.drawable.ic_close);
      moreBtn.setColorFilter(getResources().getColor(R.color.TEXT));
      moreBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          showLogoutConfirm(position);
        }
      });
      // This runs after the listener is attached and overrides the VISIBLE set above, so the
      // current device's row never shows the button.
      if (isNowToken) {
        moreBtn.setVisibility(View.GONE);
      }

      return v;
    }
  }
}
