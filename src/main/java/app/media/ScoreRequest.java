/*
 * Uploads an audio file for scoring as soon as it is constructed and turns the server's JSON array
 * reply into a single ScoreListener.onResult call. The constructor builds an HttpRequestTask with
 * funcid 21, the unit id and the format, starts it on HttpRequestTask.cachedPool and keeps the
 * task's nonce as taskId. This object is the task's callback. onResult reads the reply as [errno,
 * errstr, functionId, taskId, payload] and maps each failure to its own negative code.
 */
package app.media;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import app.common.util.text.AppUtils;

/**
<p>发送一段音频给服务，进行打分，服务返回分数。</p>
<p>此类使用了HttpRequestTask类。</p>
*/
public class ScoreRequest implements HttpRequestTask.RequestCallback {

	/** 任务号 */
	public final String taskId;
	/** 返回结果 */
	public final ScoreListener listener;
	
	@Override
	public void onStart(String nonce) {}
	
	@Override
	public void onProgress(String nonce, int progress, int length) {}

	@Override
	public void onCancelled2(String nonce) {
		// A cancelled request is reported as code 101 with an empty score and zero stars.
		if (listener != null) { listener.onResult(101, "", 0, "101：网络连接中断。"); }
	}

	@Override
	public void onResult(HttpRequestTask task, HttpRequestTask.ResponseData result) {
		//解析服务返回的数据。
		String body = result.body;
		if (TextUtils.isEmpty(body)) {
			if (listener != null) { listener.onResult(-1, "", 0, "-1：打分出现错误。"); }
			return;
		}
		JSONArray data;
		try {
			data = new JSONArray(body);
		} catch (JSONException e) {
			if (listener != null) { listener.onResult(-2, "", 0, "-2：打分出现错误。"); }
			return;
		}
		// A missing or non-numeric first element falls back to -1, so it is reported as error -3.
		int errno = data.optInt(0, -1);
		String errstr = data.optString(1, "");
		if (errno != 0) {
			if (listener != null) { listener.onResult(-3, "", 0, "-3：打分出现错误。"); }
			return;
		}
		int functionId = data.optInt(2, 0);
		String taskId = data.optString(3, "");
		// The server's error text fills result.detail only when detail is empty.
		if (result.detail.equals("")) { result.detail = errstr; }
		
		//检查返回数据是否是刚才服务器任务的返回结果。
		switch (functionId) {
		case 21:
			//检查任务号相等。
			if (!taskId.equals(this.taskId)) { return; }
			
			data = data.optJSONArray(4);
			if (data == null) {
				if (listener != null) { listener.onResult(-4, "", 0, "-4：打分出现错误。"); }
				return;
			}
			// A score that is missing, or sent as "-1.0", gives failure -5. Otherwise code 0
			// carries the score, the stars (default 0) and the message.
			String score = data.optString(0, "-1.0");
			String message = data.optString(1, "加油哦～");
			int stars = data.optInt(2, 0);
			
			if (score.equals("-1.0")) {
				if (listener != null) { listener.onResult(-5, "", 0, "-5：打分失败，请重试。"); }
			} else {
				if (listener != null) { listener.onResult(0, score, stars, message); }
			}
			break;
		}
		
	}


	/**
	 * 初始化时，同时开始进行网络请求。
	 * @param listener 结果回调。
	 */
	public ScoreRequest(String filePath, String fileName, String evalText, int uid, String evaltype, ScoreListener listener) {
		super();
		this.listener = listener;
		
		HttpRequestTask worker = new HttpRequestTask(this);
		HashMap map = AppUtils.mapOf("funcid", String.valueOf(21), "unitid", String.valueOf(uid));
		map.put("format", evaltype);
		worker.addCommonParams(map);
		
		worker.mode = 3;
		worker.url = "https://app.audioscore.example/v2/Ufiles/audioscore";
		worker.formPart = new HttpRequestTask.FormPart("AudioScore", fileName, filePath, evalText);
		worker.executeOnExecutor(HttpRequestTask.cachedPool, new String[0]);
		// Replies are matched against the nonce generated by this worker.
		this.taskId = worker.nonce;
	}

	/** 结果回调函数，result为0时成功，否则为错误码 */
	public interface ScoreListener {
		void onResult(int result, String score, int stars, String message);
	}

}
