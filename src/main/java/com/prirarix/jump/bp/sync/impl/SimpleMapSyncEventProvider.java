/*
 * Turns a context into a nested request map for the transport. provideEntity puts a top-level
 * TransCode beside three sub-maps under requestInformation, requestHeadInfo and requestData. It
 * copies values from the context by key and falls back to the configured sysCode and transCode
 * where the context has none. The event it returns is never null, so callers always consume it.
 */
package com.prirarix.jump.bp.sync.impl;

import com.prirarix.jump.bp.core.Context;
import com.prirarix.jump.bp.sync.SyncEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Map 同步事件简单转换器 实现类
 * 
 *
 */
public class SimpleMapSyncEventProvider extends AbstractMapSyncEventProvider {

	protected static final String KEY_TRANSCODE = "TransCode";
	protected static final String KEY_GSP_TRACE_NO = "traceNo";
	protected static final String KEY_GSP_VERSION = "version";

	/**
	 * KEY_HEAD_SYSCODE and KEY_SYS_CODE are both "sysCode", so the header and data sections read
	 * the same context value.
	 */
	protected static final String KEY_HEAD_SYSCODE = "sysCode";
	protected static final String KEY_HEAD_TRANSNO = "transNo";
	protected static final String KEY_HEAD_TRANSVERSION = "transVersion";
	protected static final String KEY_HEAD_REQUESTIP = "requestIp";
	protected static final String KEY_HEAD_ISFIRSTREQ = "isFirstRequest";

	/**
	 * Each of these keys names both the context entry read and the requestData entry written.
	 */
	protected static final String KEY_AC_DATE = "acDate";
	protected static final String KEY_SYS_CODE = "sysCode";
	protected static final String KEY_SYS_DATE = "sysDate";
	protected static final String KEY_SYS_TIME = "sysTime";
	protected static final String KEY_TRACE_SEQ = "traceSeq";
	protected static final String KEY_VCH_NO = "vchNo";
	protected static final String KEY_TR_TLR = "trTlr";
	protected static final String KEY_OP_ORG = "opOrg";
	protected static final String KEY_TR_ORG = "trOrg";
	protected static final String KEY_TR_BK = "trBk";
	protected static final String KEY_START_DATE = "startDate";
	protected static final String KEY_START_TIME = "startTime";
	protected static final String KEY_START_TLR = "startTlr";
	protected static final String KEY_TRANS_CODE = "transCode";
	protected static final String KEY_TRANS_DESC = "transDesc";
	protected static final String KEY_TRANS_KIND = "transKind";
	protected static final String KEY_TR_DATE = "trDate";
	protected static final String KEY_TR_TIME = "trTime";
	protected static final String KEY_REMARK = "remark";

	/**
	 * Fallback when the context has no sysCode; it stays null unless setSysCode is called, and
	 * then a null sysCode is written.
	 */
	protected String sysCode;
	/**
	 * Fallback for the header transNo and data transCode, and always written as the top-level
	 * TransCode.
	 */
	protected String transCode = "dayBalAccDataInsert";

	/**
	 * Absent context keys still produce entries mapped to null, since HashMap accepts null values;
	 * both version fields are fixed at "1.0" and isFirstRequest at "1".
	 */
	public SyncEvent<Map<String, Object>> provideEntity(Context context) {
		// 这里需要将context中的信息合理地填充到请求中，特别是context中对于sysCode,transNo,transVersion三个元素值的处理

		Map<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put(KEY_TRANSCODE, transCode);
		Map<String, Object> requestInformationMap = new HashMap<String, Object>();
		requestInformationMap.put(KEY_GSP_TRACE_NO, context.getData(KEY_GSP_TRACE_NO));
		requestInformationMap.put(KEY_GSP_VERSION, "1.0");
		reqMap.put("requestInformation", requestInformationMap);
		Map<String, Object> requestHeadInfoMap = new HashMap<String, Object>();
		requestHeadInfoMap.put(KEY_HEAD_SYSCODE, (context.getData(KEY_HEAD_SYSCODE) != null) ? context
				.getData(KEY_HEAD_SYSCODE) : sysCode);
		// The header transNo falls back to transCode: with no transNo in the context and the
		// default transCode, it becomes dayBalAccDataInsert.
		requestHeadInfoMap.put(KEY_HEAD_TRANSNO, (context.getData(KEY_HEAD_TRANSNO) != null) ? context
				.getData(KEY_HEAD_TRANSNO) : transCode);
		requestHeadInfoMap.put(KEY_HEAD_TRANSVERSION, "1.0");
		requestHeadInfoMap.put(KEY_HEAD_ISFIRSTREQ, "1");

		reqMap.put("requestHeadInfo", requestHeadInfoMap);
		Map<String, Object> requestDataMap = new HashMap<String, Object>();
		requestDataMap.put(KEY_AC_DATE, context.getData(KEY_AC_DATE));
		requestDataMap.put(KEY_OP_ORG, context.getData(KEY_OP_ORG));
		requestDataMap.put(KEY_TR_ORG, context.getData(KEY_TR_ORG));
		requestDataMap.put(KEY_REMARK, context.getData(KEY_REMARK));
		requestDataMap.put(KEY_START_DATE, context.getData(KEY_START_DATE));
		requestDataMap.put(KEY_START_TIME, context.getData(KEY_START_TIME));
		requestDataMap.put(KEY_START_TLR, context.getData(KEY_START_TLR));
		requestDataMap.put(KEY_SYS_CODE, (context.getData(KEY_SYS_CODE) != null) ? context.getData(KEY_SYS_CODE) : sysCode);
		requestDataMap.put(KEY_SYS_DATE, context.getData(KEY_SYS_DATE));
		requestDataMap.put(KEY_SYS_TIME, context.getData(KEY_SYS_TIME));
		requestDataMap.put(KEY_TRACE_SEQ, context.getData(KEY_TRACE_SEQ));
		// This value can differ from the top-level TransCode: with a context transCode of X,
		// requestData holds X while TransCode keeps the field value.
		requestDataMap.put(KEY_TRANS_CODE, (context.getData(KEY_TRANS_CODE) != null) ? context.getData(KEY_TRANS_CODE) : transCode);
		requestDataMap.put(KEY_TRANS_DESC, context.getData(KEY_TRANS_DESC));
		requestDataMap.put(KEY_TRANS_KIND, context.getData(KEY_TRANS_KIND));
		requestDataMap.put(KEY_TR_BK, context.getData(KEY_TR_BK));
		requestDataMap.put(KEY_TR_DATE, context.getData(KEY_TR_DATE));
		requestDataMap.put(KEY_TR_TIME, context.getData(KEY_TR_TIME));
		requestDataMap.put(KEY_TR_TLR, context.getData(KEY_TR_TLR));
		requestDataMap.put(KEY_VCH_NO, context.getData(KEY_VCH_NO));
		reqMap.put("requestData", requestDataMap);

		return new DefaultSyncEvent<Map<String, Object>>(reqMap);
	}
	
	public void setTransCode(String transCode) {
		this.transCode = transCode;
	}
	
	public void setSysCode(String sysCode) {
		this.sysCode = sysCode;
	}
}
