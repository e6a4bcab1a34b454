/*
 * Rebuilds one message from numbered pieces. parseData turns raw bytes into a SubPackage and
 * passes it to handleSubPackage. That method buffers pieces in subPackages, keyed by data index,
 * and only while their type equals m_nCurType, which each first piece resets. When a piece marked
 * over arrives and the buffer holds exactly its index plus one entries, the pieces are joined in
 * index order and decoded. Types 1-11 and 15 use the default charset and type 16 uses ISO-8859-1,
 * and the text goes to listener.onSend. Every failure is reported through listener.onSendData
 * using one of the ERROR_/MSG_ pairs below.
 */
package com.lorvitro.phone.bt.core.packet;

import com.lorvitro.phone.bt.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SubPackageParser {
	
	private static final String TAG = "SubPackageParser";
	/**
	 * Error codes, each paired with the message after it, passed together to
	 * DataStateListener.onSendData.
	 */
	public static int ERROR_NOT_SUBPACKAGE = 0x01;
	public static String MSG_NOT_SUBPACKAGE = "not a subpackage";
	public static int ERROR_COUNT = 0x02;
	public static String MSG_COUNT_WRONG = "subpackage count is not right";
	public static int ERROR_TYPE = 0x03;
	public static String MSG_TYPE_WRONG = "subpackage type is not right";
	
	private DataStateListener listener;
	//当前接收的类型
	private int m_nCurType = -1;
	
	/**
	 * Pieces of the message being rebuilt. They stay here across parseData calls until the next
	 * first piece clears them.
	 */
	private HashMap<Integer, SubPackage> subPackages = new HashMap<Integer, SubPackage>();

	/**
	 * Dispatches on the piece type: type 0 is dropped, 1-11, 15 and 16 are buffered and possibly
	 * completed, and any other type reports ERROR_TYPE. m_nCurType starts at -1, so a non-first
	 * piece arriving before any first piece always fails the type check.
	 */
	private void handleSubPackage(SubPackage subpackage) {
		SubPackageHead head = subpackage.getHead();
		int type = head.getType();
		switch(type) {
		case 0:
			//类型0不做处理
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 15:
			//说明这个是常规数据
			Logger.debug(TAG, "parseData = this is common data package");
			
			//如果是第一个分包则开始重新组包
			if (head.isFirstPackage()) {
				// A new first piece throws away any unfinished earlier message, complete or not.
				subPackages.clear();
				m_nCurType = head.getType();
				Logger.debug(TAG, "parseData = common package start: type: " + m_nCurType);

			}
			// A mismatched piece is not stored, and the pieces already buffered stay as they were.
			if (m_nCurType != type) {
				//类型与当前组包类型不一致
				Logger.error(TAG, "parseData = package type error, last type[" 
						+ type + "] is not Type[" + m_nCurType + "]data");
				if (listener != null) {
					listener.onSendData(ERROR_TYPE, MSG_TYPE_WRONG);
				}
				break;
			}
			// A repeated index overwrites the earlier piece, so the map size does not grow.
			subPackages.put(head.getDataIndex(), subpackage);
			//如果数据分发完成则开始取出数据分发给应用
			if(head.isOver()) {
				Logger.debug(TAG, "parseData = common data package over");
				// Example: last piece has index 3, so indices 0 to 3 must all be present, giving
				// size 4. If one was lost, size is 3 and ERROR_COUNT is sent. The buffer is not
				// cleared in either case.
				if (subPackages.size() == head.getDataIndex() + 1) {
					Logger.debug(TAG, "parseData = common data package count is right");
					// Not null here, because the current piece was just put, so count is at least
					// 1.
					String dataString = assembleData();//完成拼包
					if (!dataString.isEmpty()) {
						//收到type = OS_ACK,系统提示包，不分发给应用
						if (head.getType() == 7) {
							Logger.debug(TAG, "complete data ok, it's an os type ack package");
						} else {
							if (listener != null) {
								listener.onSend(m_nCurType, dataString);
							} else {
								Logger.debug(TAG, "ParseResultListener is null");
							}
						}
					} else {
						Logger.debug(TAG, "complete data is empty, maybe an ack package");
					}
				} else {
					Logger.error(TAG, "parseData = common data package count is not right");
					if (listener != null) {
						listener.onSendData(ERROR_COUNT, MSG_COUNT_WRONG);
					}
				}
			}
			break;
		// Same flow as the common types, but decoded as ISO-8859-1 so that each byte becomes
		// exactly one char and binary content survives.
		case 16:
			// TYPE_CUP_TRANSMIT
			Logger.debug(TAG, "parseData = this is TYPE_CUP_TRANSMIT data package");
			if (head.isFirstPackage()) {
				subPackages.clear();
				m_nCurType = head.getType();
				Logger.debug(TAG, "parseData = common package start: type: " + m_nCurType);
			}
			if (m_nCurType != type) {
				//类型与当前组包类型不一致
				Logger.error(TAG, "parseData = package type error, last type[" 
						+ type + "] is not Type[" + m_nCurType + "]data");
				if (listener != null) {
					listener.onSendData(ERROR_TYPE, MSG_TYPE_WRONG);
				}
				break;
			}
			subPackages.put(head.getDataIndex(), subpackage);
			//如果数据分发完成则开始取出数据分发给应用
			if(head.isOver()) {
				Logger.debug(TAG, "parseData = common data package over");
				if (subPackages.size() == head.getDataIndex() + 1) {
					Logger.debug(TAG, "parseData = common data package count is right");
					String dataString = assembleDataLatin1();//完成拼包
					if (!dataString.isEmpty()) {
						//收到type = OS_ACK,系统提示包，不分发给应用
						if (head.getType() == 7) {
							Logger.debug(TAG, "complete data ok, it's an os type ack package");
						} else {
							if (listener != null) {
								listener.onSend(m_nCurType, dataString);
							} else {
								Logger.debug(TAG, "ParseResultListener is null");
							}
						}
					} else {
						Logger.debug(TAG, "complete data is empty, maybe an ack package");
					}
				} else {
					Logger.error(TAG, "parseData = common data package count is not right");
					if (listener != null) {
						listener.onSendData(ERROR_COUNT, MSG_COUNT_WRONG);
					}
				}
			}
			break;
		// Unknown types leave the buffer and m_nCurType untouched.
		default:
			if (listener != null) {
				listener.onSendData(ERROR_TYPE, MSG_TYPE_WRONG);
			}
			break;
		}
	}
	
	/**
	 * Two passes over keys 0 to count-1: first sum the lengths, then copy each piece in index
	 * order into one array. The result is decoded with the platform default charset. Returns null
	 * only when nothing is buffered.
	 */
	private String assembleData() {
		int count = subPackages.size();
		if (count <= 0)
			return null;
		
		int length = 0;
		for (int i = 0; i < count; i++) {
			length += subPackages.get(i).getData().length;
		}
		
		byte[] temp = new byte[length];
		
		int currentIndex = 0;
		for (int i = 0; i < count; i++) {
			SubPackage subpackage = subPackages.get(i);
			System.arraycopy(subpackage.getData(), 0, temp, currentIndex, subpackage.getData().length);
			currentIndex += subpackage.getData().length;
		}
		
		return new String(temp);
	}
	
	/**
	 * Same joining as assembleData, but decodes with ISO-8859-1, falling back to the default
	 * charset if that name is rejected.
	 */
	private String assembleDataLatin1() {
		int count = subPackages.size();
		if (count <= 0)
			return null;
		
		int length = 0;
		for (int i = 0; i < count; i++) {
			length += subPackages.get(i).getData().length;
		}
		
		byte[] temp = new byte[length];
		
		int currentIndex = 0;
		for (int i = 0; i < count; i++) {
			SubPackage subpackage = subPackages.get(i);
			System.arraycopy(subpackage.getData(), 0, temp, currentIndex, subpackage.getData().length);
			currentIndex += subpackage.getData().length;
		}
		
		String result = null;
		try {
			result = new String(temp, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			result = new String(temp);
			Logger.error(TAG, "composeData, charset is not supported");
		}
		return result;
	}
	
	/**
	 * Entry point for each received byte block. Returns the parsed piece even when its message is
	 * not yet complete, and null when the bytes do not parse, after reporting
	 * ERROR_NOT_SUBPACKAGE.
	 */
	public SubPackage parseData(byte[] paramsArray) {
		Logger.debug(TAG, "parseData");
		
		SubPackage subpackage = new SubPackage();
		if (!subpackage.parse(paramsArray)) {
			Logger.error(TAG, "parseData this is not a subpackage");
			if (listener != null) {
				listener.onSendData(ERROR_NOT_SUBPACKAGE, MSG_NOT_SUBPACKAGE);
			}
			return null;
		}
		handleSubPackage(subpackage);
		
		return subpackage;
	}

	/**
	 * The listener may be null: results are then only logged and errors dropped.
	 */
	public void setListener(DataStateListener listener) {
		this.listener = listener;
	}
}
