/*
 * Wraps each course and material endpoint as a static asynchronous call. Each call builds its
 * parameters, sends them with an authenticated ApiClient helper and turns the reply into a
 * callback result. String maps go through postWithAuth, and anything carrying a file or JSON goes
 * through requestWithAuth with RequestParams. Every handler keeps one order: a raw byte[] reply
 * counts as a server error, and a transport failure is passed on unchanged. A parsed JSONObject is
 * first read as a GarviRelErrorBean, whose non-zero errorno becomes the failure. Only after that
 * check is the payload read, and a missing or malformed payload goes through ErrorNotifier.
 */
package com.garvirel.android.ke.service;

import com.loopj.android.http.RequestParams;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.CourseInfo;
import com.garvirel.android.ke.bean.GarviRelErrorBean;
import com.garvirel.android.ke.bean.PicInfo;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.android.ke.config.ApiUrls;
import com.garvirel.android.ke.config.ErrorNotifier;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.api.ApiClient;
import com.wolf.http.WFHttpCachePolicy;
import com.wolf.http.WFHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialApi extends ApiClient {

	public static void listCourses(int start, int num,
			final ApiCallback callback) {
		Map<String, String> params = new HashMap<String, String>();

		// Both numbers travel as decimal strings, so start 20 and num 10 send "20" and "10".
		params.put("start", start + "");
		params.put("num", num + "");

		ApiClient.postWithAuth(ApiUrls.getCoursesUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						// A reply delivered as raw bytes is never accepted as a result; it is
						// always reported as a server error.
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							// Only a built bean with a non-zero errorno counts as an error; a null
							// bean falls through to reading the payload.
							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								ArrayList<CourseInfo> courses = new ArrayList<CourseInfo>();
								try {
									JSONArray jsonArray = jsonObj
											.optJSONArray("data");
									// A reply without a "data" array is a server error, but an
									// empty array succeeds with an empty list.
									if (jsonArray != null) {
										for (int i = 0; i < jsonArray.length(); i++) {
											// getJSONObject throws if an element is not an object,
											// and that turns the whole list into a server error
											// rather than skipping the element.
											CourseInfo info = (CourseInfo) CourseInfo
													.createBean(
															jsonArray
																	.getJSONObject(i),
															CourseInfo.class);
											courses.add(info);
										}
										// isCache is forwarded so the caller can tell a cached
										// reply from a fresh one.
										callback.onSuccess(courses, isCache);
									} else {
										ErrorNotifier.notifyServerError(callback);
									}
								} catch (JSONException e) {
									ErrorNotifier.notifyServerError(callback);
								}
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	/**
	 * Every outcome, including a missing file, clears picInfo's loading flag before the callback
	 * runs, so the flag never stays set after the call ends.
	 */
	public static void uploadPicture(String mid, final PicInfo picInfo,
			final ApiCallback callback) {
		RequestParams params = new RequestParams();
		params.put("mid", mid);

		File file = new File(picInfo.getImgPath());
		try {
			// RequestParams throws FileNotFoundException for an absent file, so this failure is
			// reported on the calling thread before any request is sent.
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			picInfo.setLoading(false);
			callback.onFailure(e);
			return;
		}

		ApiClient.requestWithAuth(ApiUrls.getUploadPictureUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						picInfo.setLoading(false);
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						picInfo.setLoading(false);
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						picInfo.setLoading(false);
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// A missing wid does not fail the upload; the picture is still
								// marked loaded, holding optString's default.
								String wid = jsonObj.optString("wid");
								picInfo.setWid(wid);
								picInfo.setLoaded(true);
								// The callback receives the same PicInfo instance it was given,
								// now carrying wid and loaded=true, and no isCache flag.
								callback.onSuccess(picInfo);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	public static void listSections(final String cid,
			final ApiCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);

		ApiClient.postWithAuth(ApiUrls.getMaterialsUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();
								try {
									JSONArray jsonArray = jsonObj
											.optJSONArray("data");
									if (jsonArray != null) {
										for (int i = 0; i < jsonArray.length(); i++) {
											SectionInfo info = (SectionInfo) SectionInfo
													.createBean(
															jsonArray
																	.getJSONObject(i),
															SectionInfo.class);
											// Stamping each section with the requested cid
											// overrides whatever the item held, so every result
											// names the course it was fetched for.
											info.setCid(cid);
											sections.add(info);
										}
										callback.onSuccess(sections, isCache);
									} else {
										ErrorNotifier.notifyServerError(callback);
									}
								} catch (JSONException e) {
									ErrorNotifier.notifyServerError(callback);
								}
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	/**
	 * Sends cid and title and hands the callback the cid from the reply.
	 */
	public static void saveCourse(String cid, String courseName,
			final ApiCallback callback) {
		RequestParams params = new RequestParams();
		params.put("cid", cid);
		params.put("title", courseName);

		ApiClient.requestWithAuth(ApiUrls.getSaveCourseUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// This local cid shadows the parameter, so the value passed to
								// onSuccess is always the one read from the reply, not the one
								// sent.
								String cid = jsonObj.optString("cid");
								callback.onSuccess(cid);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	public static void saveMaterial(String cid, String mid, String title,
			final ApiCallback callback) {
		RequestParams params = new RequestParams();
		params.put("cid", cid);
		params.put("mid", mid);
		params.put("title", title);

		ApiClient.requestWithAuth(ApiUrls.getMaterialUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// A reply without mid still succeeds and passes optString's
								// default on instead of failing.
								String mid = jsonObj.optString("mid");
								callback.onSuccess(mid);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	/**
	 * Durations arrive in milliseconds and are sent rounded to whole seconds, both for the
	 * recording and for each image's add time.
	 */
	public static void uploadAudio(String mid, ArrayList<AddImgInfo> addImages,
			String audioPath, long duration, final ApiCallback callback) {
		RequestParams params = new RequestParams();
		params.put("mid", mid);
		// Math.round on the float quotient rounds half up: 90500 ms gives 90.5 and sends "91",
		// while 90499 ms sends "90".
		params.put("time", Math.round(duration / 1000f) + "");

		// Builds ware as JSON text with unquoted keys and values, which org.json's lenient parser
		// accepts. Images at 1499 ms with wid w1 and at 2600 ms with wid w2 give
		// [{time:1,wid:w1},{time:3,wid:w2}].
		StringBuilder builder = new StringBuilder();
		builder.append('[');
		for (AddImgInfo addImgInfo : addImages) {
			int sec = Math.round(addImgInfo.getAddTime() / 1000f);
			builder.append('{');
			builder.append("time:").append(sec).append(',');
			builder.append("wid:").append(addImgInfo.getWid());
			builder.append("},");
		}
		// 去掉末尾多余的逗号
		if (!addImages.isEmpty()) {
			builder.deleteCharAt(builder.length() - 1);
		}
		builder.append(']');
		try {
			// If the text fails to parse, the catch only logs it, and the upload still goes ahead
			// without ware, carrying just mid, time and file.
			params.put("ware", new JSONArray(builder.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		File file = new File(audioPath);
		try {
			// As with pictures, a missing audio file fails on the calling thread before any
			// request is made.
			params.put("file", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			callback.onFailure(e);
			return;
		}

		ApiClient.requestWithAuth(ApiUrls.getRecordAudioUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// The callback gets the reply's "audio" field as a string, with
								// optString's default when the field is absent.
								String url = jsonObj.optString("audio");
								callback.onSuccess(url);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	public static void deleteMaterial(String mid, final ApiCallback callback) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mid", mid);

		ApiClient.postWithAuth(ApiUrls.getMaterialDeleteUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// Success carries no value; only errorno decides the outcome.
								callback.onSuccess();
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	/**
	 * 课件资料排序
	 */
	public static void sortMaterials(String cid, String sort,
			final ApiCallback callback) {
		// cid and sort are sent exactly as given, and no format of sort is checked here.
		Map<String, String> params = new HashMap<String, String>();
		params.put("cid", cid);
		params.put("sort", sort);

		ApiClient.postWithAuth(ApiUrls.getMaterialSortUrl(), params,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
									.createBean(jsonObj, GarviRelErrorBean.class);
							if (error != null && error.getErrorno() != 0) {
								callback.onFailure(error);
							} else {
								// As with deletion, success carries no payload.
								callback.onSuccess();
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}
}
