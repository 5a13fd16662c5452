/*
 * Acts as the single front door from the app to its backend HTTP API. It keeps one LocalCredential
 * and one AppClient, and the credential is handed to the client in init. Each method builds a
 * string parameter map and passes it to the client together with an endpoint path. Most calls are
 * asynchronous and report through IGetDataListener, some after wrapping the returned JSON into an
 * entity or list. signOSSContent and testsign return their result directly, and the URL builders
 * return strings with no listener. getInstance runs init before handing out the instance, so the
 * credential exists before any request is made.
 */
package com.priratra.globallibs.business;

import android.os.Build;

import com.priratra.globallibs.AppInfo;
import com.priratra.globallibs.entity.AppCfgEntity;
import com.priratra.globallibs.entity.GoogleOrderInfoEntity;
import com.priratra.globallibs.entity.JobItemEntity;
import com.priratra.globallibs.entity.LocalCredential;
import com.priratra.globallibs.entity.OSSSignEntity;
import com.priratra.globallibs.entity.UserInfoEntity;
import com.priratra.globallibs.listener.IGetDataListener;
import com.priratra.globallibs.misc.HelperFunc;
import com.priratra.globallibs.misc.MD5Util;
import com.priratra.globallibs.service.AppClient;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MainService {
	/**
	 * Lazily created shared instance; it stays null until the first getInstance call.
	 */
	private static MainService _instance;

	public static MainService getInstance() {
		// init runs once, on the call that creates the instance, so every caller receives an
		// object whose credential and client are already wired.
		if (MainService._instance == null) {
			MainService._instance = new MainService();
			// 初始化服务
			MainService._instance.init();
		}
		return MainService._instance;
	}

	/**
	 * Performs every request; it reads login state from localCredential, which init attaches.
	 */
	private AppClient client;

	/**
	 * Login state shared by the whole app: uid and token, changed only through update, clear and
	 * the getTokenInfo shortcuts below.
	 */
	private LocalCredential localCredential;

	public void init() {
		// The credential is created and initialised before the client is built so that
		// setCredential gives the client loaded state.
		localCredential = new LocalCredential();
		localCredential.init();

		client = new AppClient();
		client.setCredential(localCredential);
	}

	// 是否已有登录凭证
	public Boolean hasCredential() {
		// A uid of zero or below counts as not logged in.
		return localCredential.uid > 0;
	}

	// 获取用户登录uid
	public int getUID() {
		return localCredential.uid;
	}

	// 是否测试uid
	public boolean isTestUID() {
		// A null token returns false without calling equals on it; otherwise the result is true
		// only when the token matches the fixed literal.
		if (localCredential.token == null) {
			return false;
		} else {
			return localCredential.token.equals("123456");
		}
	}

	// 更新本地Credential
	public void updateCredential(int uid, String token) {
		// Login calls in this class pass server replies straight to their listeners, so the caller
		// has to store the uid and token here after a login succeeds.
		localCredential.update(uid, token);
	}

	// 退出登录
	public void logout() {
		localCredential.clear();
	}

	// 拉取配置
	public void loadCfg(IGetDataListener<AppCfgEntity> listener) {
		client.get("/pub/Cfg2", null, new IGetDataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject dataObj) {
				// The raw config JSON is wrapped in AppCfgEntity before it reaches the caller.
				listener.onSuccess(new AppCfgEntity(dataObj));
			}

			@Override
			public void onFailure(Object obj) {
				// Unlike most methods here, the failure reason is converted to its string form
				// before being passed on.
				listener.onFailure(obj.toString());
			}

		});
	}
	
	// 获取短信验证码
	public void getSmsCode(String phone, IGetDataListener<String> listener) {
		// When HelperFunc returns token info for this phone, no SMS request is sent. Index 1 is
		// parsed as the uid and index 0 becomes the token. parseInt throws NumberFormatException
		// if index 1 is not numeric.
		String[] tokenInfo = HelperFunc.getTokenInfo(phone);
		if(null != tokenInfo) {
			localCredential.update(Integer.parseInt(tokenInfo[1]), tokenInfo[0]);
			// The shortcut reports onFailure with a null reason, so a caller cannot tell it apart
			// from a real failure by the reason alone and must handle null.
			listener.onFailure(null);
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		client.get("/user/GetSMSCode", map, new IGetDataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject dataObj) {
				// Only the "vcode" field is passed on; optString yields an empty string when the
				// field is absent.
				listener.onSuccess(dataObj.optString("vcode"));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}

		});
	}

	// 获取邮箱验证码
	public void emailCode(String email, IGetDataListener<JSONObject> listener) {
		// Same shortcut as getSmsCode: known token info sets the credential and ends with
		// onFailure(null) instead of sending a request.
		String[] tokenInfo = HelperFunc.getTokenInfo(email);
		if(null != tokenInfo) {
			localCredential.update(Integer.parseInt(tokenInfo[1]), tokenInfo[0]);
			listener.onFailure(null);
			return;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		client.get("/user/GetEmailCode", map, listener);
	}

	// 邮箱登录
	public void emailLogin(String email, String vCode, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		// Every login call also sends the device model string from Build.MODEL.
		map.put("devicemodel", Build.MODEL);
		map.put("vcode", vCode);
		client.get("/user/EmailLogin", map, listener);
	}

	// google登录
	public void googleLogin(String ggid, JSONObject logininfo, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ggid", ggid);
		// logininfo is serialised with toString, so it must not be null.
		map.put("logininfo", logininfo.toString());
		map.put("devicemodel", Build.MODEL);
		client.get("/user/GoogleLogin", map, listener);
	}

	// uuid登录
	public void uuidLogin(IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Identifies the device by the id returned from AppInfo.getUUID instead of by a
		// user-supplied credential.
		map.put("uuid", AppInfo.getUUID());
		map.put("devicemodel", Build.MODEL);
		client.get("/user/UUIDLogin", map, listener);
	}

	// 手机登录
	public void phoneLogin(String phoneNum, String vCode, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		map.put("devicemodel", Build.MODEL);
		map.put("vcode", vCode);
		client.get("/user/PhoneLogin", map, listener);
	}

	// 合并登录
	public void phoneBindLogin(String phoneNum, String vCode, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", phoneNum);
		map.put("devicemodel", Build.MODEL);
		map.put("vcode", vCode);
		client.get("/user/PhoneBindLogin", map, listener);
	}

	// 反馈意见
	public void feedBack(String content, String fmobile, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content", content);
		// The second argument is sent under the key "contact".
		map.put("contact", fmobile);
		client.get("/user/Feedback", map, listener);
	}

	// 微信登录
	public void wechatLogin(String code, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", code);
		map.put("devicemodel", Build.MODEL);
		client.get("/user/WXLogin", map, listener);
	}

	// 微信登录-绑定拉取
	public void wechatBindLogin(String code, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", code);
		map.put("devicemodel", Build.MODEL);
		client.get("/user/WXBindLogin", map, listener);
	}

	// 获取用户信息
	public void getUInfo(IGetDataListener<UserInfoEntity> listener) {
		// The response is wrapped in UserInfoEntity; failures are forwarded unchanged.
		client.get("/user/GetUInfo", null, new IGetDataListener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject dataObj) {
				listener.onSuccess(new UserInfoEntity(dataObj));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}

		});
	}

	// 对OSS结果进行签名
	public OSSSignEntity signOSSContent(String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("signcontent", content);
		// Uses syncGet, so the signed result is returned directly to the caller instead of through
		// a listener.
		JSONObject result = client.syncGet("/user/OSSFileSign3", map);
		return new OSSSignEntity(result);
	}

	// 获取可直接编辑URL
	public String getEditURL(String fileurl) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("action", "edit");
		// The file URL passes through encodeField before it goes into the map. Only a URL string
		// is built here; no request is made.
		map.put("fileurl", AppClient.encodeField(fileurl));
		return client.buildURL("/office/GoEditor", map);
	}

	//获取可直接预览URL
	public String getViewURL(String fileurl) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Mirrors getEditURL, differing only in the action value and the endpoint path.
		map.put("action", "view");
		map.put("fileurl", AppClient.encodeField(fileurl));
		return client.buildURL("/office/GoViewer", map);
	}

	// 删除用户
	public void cancelAccount(IGetDataListener listener) {
		// An empty map is sent, so the server identifies the account from the client's credential
		// alone.
		HashMap<String, String> map = new HashMap<String, String>();
		client.get("/user/CancelAccount", map, listener);
	}

	// 绑定微信
	public void bindWechat(String code, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", code);
		client.get("/user/BindWeixin", map, listener);
	}

	// 绑定手机号
	public void bindPhone(String phone, String vcode, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("vcode", vcode);
		map.put("phone", phone);
		client.get("/user/BindPhone", map, listener);
	}

	// 支付宝支付
	public void aliPay(String price, String skuid, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// All three payment methods call /user/PrePay and differ only in their parameters. This
		// one and aliPayZB both use "alipayapp", and only this one adds alipay_gama=1.
		map.put("type", "alipayapp");
		map.put("price", price);
		map.put("skuid", skuid);
		map.put("alipay_gama", "1");
		client.get("/user/PrePay", map, listener);
	}

	// 支付宝
	public void aliPayZB(String price, String skuid, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "alipayapp");
		map.put("price", price);
		map.put("skuid", skuid);
		client.get("/user/PrePay", map, listener);
	}

	// 微信支付
	public void wxPay(String price, String skuid, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// WeChat payments use type "wxapp"; price and skuid are sent as given.
		map.put("type", "wxapp");
		map.put("price", price);
		map.put("skuid", skuid);
		client.get("/user/PrePay", map, listener);
	}

	// 删除任务，按字符串
	public void delJobItem(String jobid, IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", jobid);
		client.get("/jobtask/RmJob", map, listener);
	}

	// 批量删除任务
	public void delJobItems(List<String> jobIds, IGetDataListener<List<JobItemEntity>> listener) {
		StringBuilder jobids = new StringBuilder();
		for (String id : jobIds) {
			// Each id is followed by a comma, so ["7","9"] becomes "7,9," and an empty list sends
			// an empty jobid.
			jobids.append(id + ",");
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", jobids.toString());
		client.get("/jobtask/RmJob", map, listener);
	}

	// 按标签删除任务
	public void deleteJobForTag(int[] tagIds, IGetDataListener<JSONObject> listener) {
		StringBuilder tagsIds = new StringBuilder();
		for (int id : tagIds) {
			// Uses the same RmJob endpoint as delJobItems but selects jobs by tag. For example,
			// {2,4} is sent as tagid "2,4,".
			tagsIds.append(id + ",");
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tagid", tagsIds.toString());
		client.get("/jobtask/RmJob", map, listener);
	}

	// 修改记录
	public void updateJob(String jobid, String jobName, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", jobid);
		map.put("title", jobName);
		client.get("/jobtask/UpdateJob", map, listener);
	}

	// 修改任务标签
	public void updateJobTag(int[] jobidList, int newTag, IGetDataListener listener) {
		// The raw map is filled only with strings. When jobidList is null or empty, the jobid key
		// is left out and only tag is sent. For example, jobs {3,5} with tag 1 send jobid "3,5,"
		// and tag "1".
		HashMap map = new HashMap();
		if (null != jobidList && jobidList.length > 0) {
			StringBuilder jobsId = new StringBuilder();
			for (int id : jobidList) {
				jobsId.append(id + ",");
			}
			map.put("jobid", jobsId.toString());
		}
		map.put("tag", newTag + "");
		client.get("/jobtask/UpdateJob", map, listener);
	}

	// 修改Task
	public void updateJobTask(int jobid, int taskid, JSONObject taskparams, String taskresult,
			IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", String.valueOf(jobid));
		map.put("taskid", String.valueOf(taskid));

		// query_data and result_url are optional; a null argument leaves the key out of the
		// request.
		if (taskparams != null) {
			map.put("query_data", taskparams.toString());
		}
		if (taskresult != null) {
			map.put("result_url", taskresult);
		}

		client.get("/jobtask/UpdateTask", map, listener);
	}

	// AddTask
	public void addJobTask(int jobid, JSONArray taskparam, JSONArray taskresult, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", String.valueOf(jobid));
		// taskparam is always serialised and must be non-null; taskresult is optional.
		map.put("jobparams", taskparam.toString());

		if (taskresult != null) {
			map.put("jobresult", taskresult.toString());
		}

		client.get("/jobtask/AddTask", map, listener);
	}

	// 查询任务， 根据标签查询
	public void getJobFromTag(int pindex, int psize, int tag, final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A negative value means "not set" and leaves that filter out. For example, pindex 0,
		// psize 20 and tag -1 send only pindex and psize.
		if (psize >= 0) {
			map.put("psize", Integer.toString(psize));
		}
		if (pindex >= 0) {
			map.put("pindex", Integer.toString(pindex));
		}
		if (tag >= 0) {
			map.put("tag", Integer.toString(tag));
		}

		client.get("/jobtask/JobList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				// A null response or a missing "data" array becomes an empty array, so the
				// listener gets an empty list instead of null.
				jobData = jobData == null ? new JSONArray() : jobData;

				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}

	// 提交任务文档
	public void submitJob(String filename, int jobtype, JSONArray params, IGetDataListener listener) {
		// Delegates with no result array, so jobresult is left out of the request.
		submitJob(filename, jobtype, params, null, listener);
	}

	// 提交任务文档
	public void submitJob(String filename, int jobtype, JSONArray params, JSONArray results, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("filename", filename);
		map.put("jobtype", Integer.toString(jobtype));
		// params is serialised unconditionally and must not be null.
		map.put("jobparams", params.toString());

		if (results != null) {
			map.put("jobresult", results.toString());
		}

		client.get("/jobtask/SubmitJob", map, listener);
	}

	// 重新提交任务文档
	public void resubmitJob(int jobid, int jobtype, JSONArray params, IGetDataListener listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("jobid", Integer.toString(jobid));
		map.put("jobtype", Integer.toString(jobtype));
		// Same parameters as submitJob, but keyed by an existing jobid and without filename or
		// jobresult.
		map.put("jobparams", params.toString());

		client.get("/jobtask/ReSubmitJob", map, listener);
	}

	public void getListOrder(IGetDataListener listener) {
		// The anonymous raw listener forwards success data and failure reasons unchanged.
		client.get("/user/ListOrder", null, new IGetDataListener() {

			@Override
			public void onSuccess(Object dataObj) {
				listener.onSuccess(dataObj);
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}

		});
	}

	// 查询任务列表， 根据状态查询
	@Deprecated
	public void getJobList(String jobName, int status, int pageSize, int pageIndex, int jobType, final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Each filter is sent only when it is set: a null name or a negative number omits that
		// key.
		if (null != jobName) {
			map.put("title", jobName);
		}
		if (status >= 0) {
			map.put("status", Integer.toString(status));
		}
		if (pageSize >= 0) {
			map.put("psize", Integer.toString(pageSize));
		}
		if (pageIndex >= 0) {
			map.put("pindex", Integer.toString(pageIndex));
		}
		if (jobType >= 0) {
			map.put("jobtype", Integer.toString(jobType));
		}

		client.get("/jobtask/JobList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				// Same fallback as getJobFromTag: a missing list produces an empty list for the
				// listener.
				jobData = jobData == null ? new JSONArray() : jobData;

				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}

	// 查询任务列表， 根据状态查询
	@Deprecated
	public void getJobList(String jobName, int status, int pageSize, int pageIndex, List<Integer> jobType, final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (null != jobName) {
			map.put("title", jobName);
		}
		if (status >= 0) {
			map.put("status", Integer.toString(status));
		}
		if (pageSize >= 0) {
			map.put("psize", Integer.toString(pageSize));
		}
		if (pageIndex >= 0) {
			map.put("pindex", Integer.toString(pageIndex));
		}
		// Job types are joined with a trailing comma. For example, [1,3] becomes "1,3,", and a
		// null or empty list omits jobtype.
		if (null != jobType && !jobType.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (int temp : jobType) {
				sb.append(temp).append(",");
			}
			map.put("jobtype", sb.toString());
		}

		client.get("/jobtask/JobList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				jobData = jobData == null ? new JSONArray() : jobData;

				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}

	//查询任务列表， 根据状态查询
	public void getJobList(String jobName, int status, final String[] jobIdSet, final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (null != jobIdSet) {
			// Ids are joined by HelperFunc.arr2str with a null second argument. This overload
			// sends no paging parameters.
			map.put("id", HelperFunc.arr2str(jobIdSet, null));
		}
		if (null != jobName) {
			map.put("title", jobName);
		}
		if (status >= 0) {
			map.put("status", Integer.toString(status));
		}
		client.get("/jobtask/JobList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				jobData = jobData == null ? new JSONArray() : jobData;

				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}
	
	//查询任务列表
	public void getJobList(int pageSize, int pageIndex, String jobName, int[] tag, int statusList[], int[] jobTypeList,
							final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (null != jobName) {
			map.put("title", jobName);
		}
		// Array filters are included whenever they are non-null, even when empty, and each is
		// joined by HelperFunc.arr2str.
		if (null != statusList) {
			map.put("status", HelperFunc.arr2str(statusList));
		}
		if (null != tag) {
			map.put("tag", HelperFunc.arr2str(tag));
		}
		if (null != jobTypeList) {
			map.put("jobtype", HelperFunc.arr2str(jobTypeList));
		}
		// Paging follows the same rule as the other list calls: negative values leave psize or
		// pindex out.
		if (pageSize >= 0) {
			map.put("psize", Integer.toString(pageSize));
		}
		if (pageIndex >= 0) {
			map.put("pindex", Integer.toString(pageIndex));
		}

		client.get("/jobtask/JobList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				jobData = jobData == null ? new JSONArray() : jobData;

				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}

	public void getJobList(int pageSize, int pageIndex, final IGetDataListener<List<JobItemEntity>> listener) {
		// With every filter null, the request carries at most psize and pindex.
		getJobList(pageSize, pageIndex, null, null, null, null, listener);
	}

	public void getJobList(int pageSize, int pageIndex, String jobName, int tag,
							final IGetDataListener<List<JobItemEntity>> listener) {
		// The single tag is wrapped in a one-element array, so it is always sent, even when it is
		// negative.
		getJobList(pageSize, pageIndex, jobName, new int[]{tag}, null, null, listener);
	}

	// 获取商品列表
	public void getSkuList(int[] skuids, IGetDataListener listener) {
		// The ids are joined with "," by HelperFunc.arr2str.
		String ids_str = HelperFunc.arr2str(skuids, ",");

		HashMap<String, String> map = new HashMap<String, String>();
		// The page size is fixed at 100 whatever the number of ids.
		map.put("psize", "100");
		map.put("skuids", ids_str);

		client.get("/user/ListSku", map, listener);
	}

	// 获取腾讯语音识别配置
	public void getTencentAsrCfg(IGetDataListener listener) {
		client.get("/voice/Cfg3", null, listener);
	}

	//测试签名
	public boolean testsign( String text ) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("origin", text);
		map.put("signed", MD5Util.md5( text ) );
		// Sends the text together with its MD5 from MD5Util and returns the server's boolean
		// "data". optBoolean yields false when the field is missing.
		return client.syncGet("/pub/SignTest", map).optBoolean("data");
	}

	// 创建标签
	public void createTag(String tagName, final IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", tagName);
		client.get("/customtags/CreateTag", map, listener);
	}

	// 获取标签列表
	public void getTagList(int pageIndex, int pageSize, int withCnt, final IGetDataListener<List<JobItemEntity>> listener) {
		HashMap<String, String> map = new HashMap<String, String>();

		// Unlike the job list calls, all three values are sent as given, including negatives.
		map.put("pindex", Integer.toString(pageIndex));
		map.put("psize", Integer.toString(pageSize));
		map.put("withtagcnt", Integer.toString(withCnt));

		client.get("/customtags/TagList", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				JSONArray jobData;
				if (dataObj == null) {
					jobData = null;
				} else {
					jobData = dataObj.optJSONArray("data");
				}
				jobData = jobData == null ? new JSONArray() : jobData;

				// Tag entries are parsed by the same JobItemEntity.getList used for jobs, with the
				// same empty-list fallback.
				listener.onSuccess(JobItemEntity.getList(jobData));
			}

			@Override
			public void onFailure(Object obj) {
				listener.onFailure(obj);
			}
		});
	}

	// 更新标签
	public void updateTag(int id, String newName, IGetDataListener<JSONObject> listener) {
		// A raw map again. The id is turned into a string by concatenation, so 12 is sent as "12".
		HashMap map = new HashMap();
		map.put("title", newName);
		map.put("id", id + "");
		client.get("/customtags/UpdateTag", map, listener);
	}

	// 删除标签
	public void deleteTag(int idList[], IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A null or empty idList sends the request with no id key. Otherwise ids are joined with a
		// trailing comma.
		if (null != idList && idList.length > 0) {
			StringBuilder jobsId = new StringBuilder();
			for (int id : idList) {
				jobsId.append(id + ",");
			}
			map.put("id", jobsId.toString());
		}
		client.get("/customtags/DeleteTag", map, listener);
	}

	// 获取消费统计
	public void getConsumeStat(IGetDataListener<JSONObject> listener) {
		client.get("/user/GetConsumeStat", null, listener);
	}

	// 消耗SKU
	public void ConsumeSku(String consume_num, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// consume_num is passed through as given.
		map.put("consume_num", consume_num);
		client.get("/user/ConsumeSku", map, listener);
	}

	// 生成分享信息
	public void generateShareInfo(String fileUrl, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The file URL is sent unchanged here, unlike getEditURL, which encodes it first.
		map.put("fileurl", fileUrl);
		client.get("/pub/GenerateShareInfo", map, listener);
	}

	// 消耗返还
	public void ConsumeRefund(String consume_num, String skuid, IGetDataListener<JSONObject> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("consume_num", consume_num);
		map.put("skuid", skuid);
		// This call and requestTask go through encpt_get, while most calls here use get.
		client.encpt_get("/user/ConsumeRefund", map, listener);
	}

	// 请求任务
	public void requestTask(String taskType, JSONObject params, final IGetDataListener<String> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tasktype", taskType);
		// params must be non-null because it is serialised.
		map.put("taskparams", params.toString());
		client.encpt_get("/user/RequestTask", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				// The task id is read from "data"; optString gives an empty string when it is
				// absent.
				String task_id = dataObj.optString("data");
				listener.onSuccess( task_id );
			}

			@Override
			public void onFailure(Object reasonObj) {
				listener.onFailure(reasonObj);
			}
		});
	}

	// 查询任务
	public void queryTask(String taskId, String taskType, final IGetDataListener<String> listener) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("taskid", taskId);
		map.put("tasktype", taskType);
		client.get("/user/QueryTask", map, new IGetDataListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject dataObj) {
				// Returns the server's "data" field as a string, or an empty string when it is
				// absent. The caller repeats this query with the id from requestTask.
				String task_result = dataObj.optString("data");
				listener.onSuccess( task_result );
			}

			@Override
			public void onFailure(Object reasonObj) {
				listener.onFailure(reasonObj);
			}
		});
	}

	// 同步谷歌订单
	public void googleOrderSync(List<GoogleOrderInfoEntity> data, IGetDataListener<String> listener) {
		// The orders are serialised by GoogleOrderInfoEntity.getJsonList and sent together with
		// the package name from AppInfo.pkgName.
		JSONArray data_arr = GoogleOrderInfoEntity.getJsonList(data);
		String pkg_name = AppInfo.pkgName;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("orderlist", data_arr.toString());
		map.put("pkg", pkg_name);
		client.get("/user/GooglePrePay", map, new IGetDataListener() {
			@Override
			public void onSuccess(Object dataObj) {
				// The server payload and the failure reason are both discarded, so the listener
				// only learns whether the call succeeded.
				listener.onSuccess(null);
			}

			@Override
			public void onFailure(Object reasonObj) {
				listener.onFailure(null);
			}
		});
	}

	// 移动端编辑文件上传
	public void editorv4Upload(String editor_url, String fileURL, IGetDataListener listener) {
		// Sends the current uid as it stands in the credential, which may be zero when no one is
		// logged in.
		int uid = getUID();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("fileUrl", fileURL);
		map.put("user", Integer.toString(uid));
		// httpGet takes the full editor_url instead of a path under the API, so the request can go
		// to a separate editor host.
		client.httpGet(editor_url, map, listener);
	}

	// 生成编辑地址
	public String buildEditorv4(String editor_url, String fileKey, String action) {
		// Only builds a URL string through buildHttp; no request is sent and no listener is
		// involved.
		int uid = getUID();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "mobile");
		map.put("action", action);
		map.put("fileID", fileKey);
		map.put("user", Integer.toString(uid));

		// 生成参数
		return client.buildHttp(editor_url, map);
	}

	// 提交DEBUG信息
	public void sendDebug(String pos, Object[] msg) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pos", pos);

		StringBuilder message_str = new StringBuilder();
		// Each entry is followed by "___", and a null entry adds only the separator. For example,
		// {"a", null, 3} becomes "a______3___", and a null msg sends an empty string.
		if (msg != null) {
			for (Object message : msg) {
				if (message != null)
					message_str.append(message);
				message_str.append("___");
			}
		}

		map.put("msg", message_str.toString());
		// The report is fire-and-forget: both callbacks are empty, so the outcome is ignored.
		client.get("/pub/ErrDebug", map, new IGetDataListener<Object>() {
			@Override
			public void onSuccess(Object dataObj) {

			}

			@Override
			public void onFailure(Object reasonObj) {

			}
		});
	}
}
