/*
 * Decides whether a transaction passes a red-list check by scanning the text file
 * app/conf/red_user.lst under the HWORKDIR environment directory, and writes the outcome into
 * GWA.MSG_CD of the message body. process returns early when the file is absent or GWA.RED_LST_CHK
 * is already "Y". Otherwise it tries the transaction code (type 5), then the system channel (type
 * 6), then a user identifier chosen by channel-specific field fallbacks and classified by
 * setRedType. A pass sets MSG_CD to SCM00000 and RED_LST_CHK to "Y", so a later check on the same
 * message skips the file; a failure sets SCM60090. checkRedList holds no state and rereads the
 * file on every call.
 */
package com.brinofen.red;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 红名单检查服务
 */
public class HiRedListCheck {

	/**
	 * Every outcome, including failure, returns normally; callers must read GWA.MSG_CD to learn
	 * the result, and a final mismatch is also reported through HiATCUtils.addMsg.
	 */
	public void process(HiMessageContext ctx) throws HiException {

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		HiETF gwa = HiATCUtils.getGWA(ctx);
		File redFile = null;// 红名单文件
		String mblNo = null;// 手机号码
		String syscnl = null;// 系统渠道
		String txCode = null;// 交易代码
		String redListCheck = null;// 红名单是否已校验: Y-已校验
		// Boxed so that checkResult.toString() can be logged after the final lookup.
		Boolean checkResult = false;// 红名单校验结果
		int redType = 0;// 名单类型：1-手机号，2-账号，3-用户名，4-机身号

		// 红名单在服务器上的存放路径
		String filName = System.getenv("HWORKDIR") + "/app/conf/red_user.lst";
		redFile = new File(filName);
		// A missing file counts as a pass: MSG_CD gets the success code but RED_LST_CHK is not
		// set, so the next call looks for the file again.
		if (!redFile.isFile()) {
			if (log.isInfoEnabled()) {
				log.info("红名单文件不存在：RED_FIL = [" + filName + "]");
			}
			// 标记交易域数据元素
			root.setGrandChildNode("GWA.MSG_CD", "SCM00000");
			return;
		}

		// 红名单是否已校验：无校验通过标志时，继续向下进行校验；反之，结束检查过程
		redListCheck = gwa.getChildValue("RED_LST_CHK");
		if (StringUtils.equals(redListCheck, "Y")) {
			if (log.isInfoEnabled()) {
				log.info("红名单已检查通过：RED_LST_CHK = [" + redListCheck + "]");
			}
			root.setGrandChildNode("GWA.MSG_CD", "SCM00000");
			return;
		}

		// 以交易代码检查名单
		txCode = gwa.getChildValue("TX_CD");
		// A transaction-code entry exempts the whole transaction whatever its channel or user; a
		// null TX_CD is searched as the text "null".
		checkResult = checkRedList(5, txCode, redFile);

		if (checkResult) {
			if (log.isInfoEnabled()) {
				log.info("当前交易代码在红名单中：TX_CD = [" + txCode + "]");
			}
			root.setGrandChildNode("GWA.MSG_CD", "SCM00000");
			root.setGrandChildNode("GWA.RED_LST_CHK", "Y");
			return;
		}

		// 以系统渠道检查名单
		syscnl = gwa.getChildValue("SYS_CNL");
		// GWA's channel wins; the body's SYS_CNL is only a fallback when GWA's is blank.
		if (StringUtils.isBlank(syscnl)) {
			syscnl = root.getChildValue("SYS_CNL");
		}

		// With no channel the type-6 lookup is skipped, and a null syscnl matches none of the
		// comparisons below (substring of null is null), so control reaches the final default
		// branch.
		if (StringUtils.isBlank(syscnl)) {
			// 按道理不应该为空，更通一点，此处处理
			if (log.isInfoEnabled()) {
				log.info("未取到系统渠道：SYS_CNL");
			}
		} else {

			// 以系统渠道检查名单
			if (log.isInfoEnabled()) {
				log.info("系统渠道：[SYS_CNL] = [" + syscnl + "]");
			}

			checkResult = checkRedList(6, syscnl, redFile);

			if (checkResult) {
				if (log.isInfoEnabled()) {
					log.info("当前系统渠道在红名单中：SYS_CNL = [" + syscnl + "]");
				}
				root.setGrandChildNode("GWA.MSG_CD", "SCM00000");
				root.setGrandChildNode("GWA.RED_LST_CHK", "Y");
				return;
			}

		}

		if (StringUtils.equals(syscnl, "CMPAY")) {
			mblNo = root.getChildValue("MBL_NO");
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("MBLNO_OR_LOGID");
			}

			// 判断手机号码是否为空
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("PTS-门户网站未取到手机号码：MBL_NO");
				}
				mblNo = root.getChildValue("USR_ID");
				// 判断用户名是否为空
				if(StringUtils.isBlank(mblNo)) {
					if (log.isInfoEnabled()) {
						log.info("PTS-门户网站未取到操作员号：USR_ID");
					}
					root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
					return;//检查不通过							
				} else {//用户名不为空
					// A USR_ID fallback is tagged as type 3 directly instead of being classified
					// by setRedType, which never returns 3.
					redType = 3;
				}
			} else { //手机号码不为空
				// Classified by shape, e.g. "12345678901" (11 digits) becomes type 1, "ab123"
				// becomes type 2.
				redType = setRedType(mblNo);
			}

		} else if (StringUtils.equals(syscnl, "SMS")) {
			redType = 1;// 1-手机号
			mblNo = root.getChildValue("MBL_NO");
			// 判断手机号码是否为空
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("SMS-短信网关未取到手机号码：MBL_NO");
				}
				root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
				return;//检查不通过
			} 
		} else if (StringUtils.equals(StringUtils.substring(syscnl, 0, 2), "PS")) {
			// 提取序列号
			mblNo = root.getChildValue("SUB_AC");
			// The serial is always searched as type 4, whatever its length or content.
			redType = 4;// 4-机身号
			// 判断序列号是否为空
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("POS-联机交易未取到序列号：SUB_AC");
				}
				root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
				return;//检查不通过
			}
		} else if (StringUtils.equals(syscnl,"BOSS")) {
			redType = 1; //手机号
			String rteType = root.getChildValue("RTE_TYP");
			// RTE_TYP "01" takes the number from RTE_VAL; any other value falls back to MBL_NO.
			// Both are tagged type 1 without classification.
			if (StringUtils.equals(rteType,"01")) { //一级BOSS
				//取手机号
				mblNo = root.getChildValue("RTE_VAL");
				if (StringUtils.isBlank(mblNo)) {
					if (log.isInfoEnabled()) {
						log.info("BSG-一级BOSS未取到手机号码：RTE_VAL");
					}
					root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
					return;//检查不通过
				} 
			} else {
				//取手机号
				mblNo = root.getChildValue("MBL_NO");
				if (StringUtils.isBlank(mblNo)) {
					if (log.isInfoEnabled()) {
						log.info("BSG-一级BOSS未取到手机号码：MBL_NO");
					}
					root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
					return;//检查不通过
				} 
			} 
			
		} else if (StringUtils.equals(StringUtils.substring(syscnl, 0, 2), "BS")) {
			// Fields are tried in order and the first non-blank one wins; its type comes from its
			// shape.
			mblNo = root.getChildValue("MBL_NO");				
			
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("PE_USR_ID");
			}
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("USR_ID");
			}

			// 判断手机号码是否为空
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("BSG-湖南BOSS未取到手机号码：MBL_NO");
				}
				root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
				return;//检查不通过
			}
			redType = setRedType(mblNo);
		} else if (StringUtils.equals(syscnl, "SCP")) {
			// 进行手机号码提取关联
			redType = 1;// 1-手机号
			mblNo = root.getChildValue("MBL_NO");
			// 判断手机号码是否为空
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("SCG-SCP充值未取到手机号码：MBL_NO");
				}
				root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
				return;//检查不通过
			}

		} else if (StringUtils.equals(StringUtils.substring(syscnl, 0, 2),"SP")) {
			
			//第一步从MBL_NO取手机号
			mblNo = root.getChildValue("MBL_NO");
			
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("USR_ID");
			}
			
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("AGR_MBL");
			}
			
			if (StringUtils.isBlank(mblNo)) {
				mblNo = root.getChildValue("MBLNO_OR_LOGID");
			}
			
			if (StringUtils.isBlank(mblNo)) {
				//处理填写了别名的情况
				mblNo = root.getChildValue("ALS_NM");
			}
			
			// Whatever value is found on this path, redType is recomputed by setRedType before the
			// lookup.
			if (StringUtils.isBlank(mblNo)) {
				if (log.isInfoEnabled()) {
					log.info("RPM-本地远程未取到手机号码：MBL_NO");
				}
				
				
				//如果取不到手机号号码，就去取序列号.
				mblNo = root.getChildValue("SUB_AC");
				redType = 4;// 4-机身号
				
				// 判断序列号是否为空
				if (StringUtils.isBlank(mblNo)) {
					if (log.isInfoEnabled()) {
						log.info("POS-联机交易未取到序列号：SUB_AC");
					}
				} else {
					
					//RPM清算  
					if (StringUtils.equals(mblNo, "00000000000000000000")){
						mblNo = null;
					}
				} 
			}
			
			// Last resort reads AD_DT: three decimal digits of length, at least 13, then "MP",
			// then an 11-character number. For "013MP12345678901" the length is 13, the tag is
			// "MP" and the number is "12345678901".
			if (StringUtils.isBlank(mblNo)) {
				//判断POS联机
				String addData = root.getChildValue("AD_DT");
				
				if (StringUtils.isBlank(addData)) {
					mblNo = null;
				} else {
					
					// At least 16 characters ensure that substring(5, 16) yields exactly 11
					// characters.
					if (addData.length() < 16) {
						mblNo = null;
					} else {
						//取附加数据域长度
						String addDatLen = StringUtils.substring(addData, 0,3);
						if (!StringUtils.isNumeric(addDatLen)) {
							mblNo = null;
						} else {
							
							// isNumeric has already passed on exactly three characters, so
							// parseInt cannot fail or overflow here.
							int datLen = Integer.parseInt(addDatLen);
							if (datLen < 13) {
								mblNo = null;
							} else {
								//判断附加数据域类型
								String datType = StringUtils.substring(addData, 3, 5);
								if (StringUtils.equals(datType, "MP")) {
									//取手机号码
									mblNo = StringUtils.substring(addData, 5, 16);
									
									if (StringUtils.isBlank(mblNo)) {
										if (log.isInfoEnabled()) {
											log.info("POS-联机交易未取到手机号码：MBL_NO");
										}
										
										root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
										return;//检查不通过
									} 
								} else {
									//不是POS联机交易
									mblNo = null;
								}
							} 
						}
					}
				}
			}
			
			// Any SP path that still has no identifier fails here.
			if (StringUtils.isBlank(mblNo)) {
				root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
				return;//检查不通过
			}
			
			redType = setRedType(mblNo);
		} else {
			
			// IPS and RPM share one fallback order; if all fields are blank the check fails.
			if (StringUtils.equals(syscnl, "IPS") || StringUtils.equals(syscnl, "RPM")) {
				
				mblNo = root.getChildValue("MBL_NO");
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("USR_ID");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("AGR_MBL");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("MBLNO_OR_LOGID");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("ALS_NM");
				}
				// 判断手机号码是否为空
				if (StringUtils.isBlank(mblNo)) {
					if (log.isInfoEnabled()) {
						log.info("MCG-商户网关未取到手机号码：MBL_NO");
					}
					root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
					return;//检查不通过
				}
				
				redType = setRedType(mblNo);	
				
			} else {
				// Default order for every other channel, including an unknown one; SUB_AC is tried
				// last and is classified by shape, so only a 20-digit numeric value becomes type
				// 4.
				mblNo = root.getChildValue("MBL_NO");
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("MBLNO_OR_LOGID");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("PE_USR_ID");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("USR_ID");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("AGR_MBL");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("ALS_NM");
				}
				if (StringUtils.isBlank(mblNo)) {
					mblNo = root.getChildValue("SUB_AC");
				}
				
				if (StringUtils.isBlank(mblNo)) {
					log.info("不在控制渠道之内。");
					
					root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
					return;//检查不通过
				}
				
				redType = setRedType(mblNo);
			}
		}

		log.info("名单类型：[RED_TYP] = [" + redType + "]");
		log.info("红名单：[USR_ID] = [" + mblNo + "]");
		// Every path that reaches this point has a non-blank identifier and a type from 1 to 4.
		checkResult = checkRedList(redType, mblNo, redFile);

		log.info("红名单检查结果：" + checkResult.toString());

		// On a mismatch, BOSS and SCP requests also get channel-specific response fields before
		// MSG_CD is set.
		if (!checkResult) {
			// 检查失败
			HiATCUtils.addMsg(ctx, "SCM60090", new String[0]);

			if (StringUtils.equals(syscnl,"BOSS")) { // 一级BOSS
				root.setChildValue("RspType", "2");
				root.setChildValue("BR_NO", "999999");
				root.setChildValue("RspCode", "2998");
				root.setChildValue("RspDesc", "系统正在升级中，对您带来不便敬请谅解");
				// LAND_JRN is a 14-digit timestamp followed by sixteen nines, 30 characters in
				// all.
				String landJrn = DateFormatUtils.format(new Date(),
						"yyyyMMddHHmmss")
						+ "9999999999999999";
				root.setChildValue("LAND_JRN", landJrn);
			}
			if (StringUtils.equals(syscnl, "SCP")) { // SCP充值
				root.setChildValue("TRSP_CD", "0005");
			}
			root.setGrandChildNode("GWA.MSG_CD", "SCM60090");
		} else {
			// 检查通过
			root.setGrandChildNode("GWA.MSG_CD", "SCM00000");
			root.setGrandChildNode("GWA.RED_LST_CHK", "Y");
		}

	}

	/**
	 * Exactly 11 digits gives 1, exactly 20 digits gives 4, and anything else gives 2. A null
	 * argument would throw, but every caller passes a non-blank value.
	 */
	public static int setRedType(String mblNo) {
		int redType;
		// 判断手机号码
		if (mblNo.length() == 11) { // 手机号码长度为11位
			if (StringUtils.isNumeric(mblNo)) { // 手机号码全部为数字
				redType = 1;// 1-手机号码
				return redType;
			}
		}

		// 非手机号情况
		// 1、手机号码长度如果不为11位
		// 2、手机号码不全为数字

		if (mblNo.length() == 20) {
			if (StringUtils.isNumeric(mblNo)) { // 序列号全部为数字
				redType = 4;// 4-机身号码
				return redType;
			}
		}

		redType = 2;// 2-账号类型
		return redType;
	}

	/**
	 * @param redType
	 *            名单类型－1:手机号 2:账号 3:用户名 4:机身号 5:交易代码 6:系统渠道
	 * @param redValue
	 *            名单值：按名单类型为手机号、账号、用户名、机身号、交易代码或系统渠道
	 * @param redFile
	 *            红名单文件
	 * @return 是否在红名单中
	 * @throws HiException
	 */
	public static boolean checkRedList(int redType, String redValue, File redFile)
			throws HiException {
		boolean checkResult = false;
		// Entries read as type:value:1, e.g. type 1 with "12345678901" gives "1:12345678901:1".
		// Matching is by substring, so the pattern can sit anywhere in a line, and entries whose
		// third field does not begin with 1 never match.
		String searchWord = Integer.toString(redType) + ":" + redValue + ":1";

		String fileLine = null;
		BufferedReader br = null;
		try {
			// Reads with the platform default charset, so non-ASCII values depend on the JVM's
			// encoding.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					redFile)));
			// Stops at the first matching line; an empty file yields false.
			while ((fileLine = br.readLine()) != null) {
				if (fileLine.contains(searchWord)) {
					checkResult = true;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			// If the file disappears after process's isFile test, the caller gets an exception
			// rather than a false result.
			throw new HiException("SCM60090", "红名单文件不存在：RED_FIL = ["
					+ redFile.getName() + "]", e);
		} catch (IOException e) {
			throw new HiException("SCM60090", "读取红名单失败:RED_FILE = ["
					+ redFile.getName() + "]", e);
		} finally {
			// A close failure is also thrown, and an exception thrown from this finally block
			// replaces any exception already thrown by the read.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				throw new HiException("SCM60090", "关闭红名单失败:RED_FILE = ["
						+ redFile.getName() + "]", e);
			}
		}
		return checkResult;
	}

}
