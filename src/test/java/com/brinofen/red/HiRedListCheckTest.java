/*
 * Tests HiRedListCheck against a red list file that is rewritten under $HWORKDIR/app/conf before
 * each test, one type:id:flag entry per line. Each test builds a message tree from NAME=VALUE
 * pairs, runs process, and reads the verdict from the GWA node: MSG_CD holds PASS or FAIL, and
 * RED_LST_CHK is "Y" on a pass. The cases cover which field each channel takes the id from, what
 * happens when the file is missing, skipping the check when it was already done, the reply fields
 * written on failure, and the static helpers setRedType and checkRedList.
 */
package com.brinofen.red;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.atc.common.HiATCUtils;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class HiRedListCheckTest {

	private static final String PASS = "SCM00000";
	/**
	 * FAIL is also expected inside the HiException message when the list file cannot be read.
	 */
	private static final String FAIL = "SCM60090";

	/**
	 * If HWORKDIR is unset, the null parent makes the path relative to the working directory.
	 */
	private final File redFile = new File(System.getenv("HWORKDIR"), "app/conf/red_user.lst");

	@Before
	public void writeRedList() throws Exception {
		// The file is rewritten before every test because processPassesWithoutListFile deletes it.
		redFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(redFile);
		// 13900000000 is listed with flag 0, so the tests treat it as unlisted; TX01 has type 5,
		// OPEN type 6, and the 20-digit id type 4.
		out.write(("5:TX01:1\n6:OPEN:1\n1:13800000000:1\n1:13900000000:0\n"
				+ "2:ACCT01:1\n3:admin:1\n4:POS01:1\n4:12345678901234567890:1\n").getBytes("UTF-8"));
		out.close();
	}

	// 以 NAME=VALUE 组报文，调用检查，返回交易域 GWA
	private static HiETF check(HiETF root, String... nameValues) throws HiException {
		for (String nameValue : nameValues) {
			String[] pair = nameValue.split("=", 2);
			root.setGrandChildNode(pair[0], pair[1]);
		}
		// The caller's root is passed in, so tests can read reply fields set outside GWA, and a
		// second call can reuse a tree that was already checked.
		HiMessageContext ctx = new HiMessageContext(new HiMessage(root));
		new HiRedListCheck().process(ctx);
		// In the stub, getGWA creates an empty GWA node if none exists, so the result is never
		// null.
		return HiATCUtils.getGWA(ctx);
	}

	private static HiETF check(String... nameValues) throws HiException {
		return check(new HiETF(), nameValues);
	}

	@Test
	public void processPassesListedAndFailsUnlisted() throws Exception {
		HiETF gwa = check("SYS_CNL=SMS", "MBL_NO=13800000000");
		assertEquals(PASS, gwa.getChildValue("MSG_CD"));
		assertEquals("Y", gwa.getChildValue("RED_LST_CHK"));

		// Flag 0 fails the check, and RED_LST_CHK stays unset rather than being set to "N".
		gwa = check("SYS_CNL=SMS", "MBL_NO=13900000000");
		assertEquals(FAIL, gwa.getChildValue("MSG_CD"));
		assertNull(gwa.getChildValue("RED_LST_CHK"));
	}

	@Test
	public void processPassesWithoutListFile() throws Exception {
		// assertTrue ensures the file really is gone; a missing file passes, but an unreadable
		// path throws (see checkRedListFindsTypeValueAndFlag).
		assertTrue(redFile.delete());
		HiETF gwa = check("SYS_CNL=SMS", "MBL_NO=13900000000");
		assertEquals(PASS, gwa.getChildValue("MSG_CD"));
		assertNull(gwa.getChildValue("RED_LST_CHK"));
	}

	@Test
	public void processPassesWhenAlreadyChecked() throws Exception {
		HiETF root = new HiETF();
		// The first call leaves GWA.RED_LST_CHK=Y in root, so the second call passes even though
		// 13900000000 is unlisted.
		check(root, "SYS_CNL=SMS", "MBL_NO=13800000000");
		root.setChildValue("MBL_NO", "13900000000");
		assertEquals(PASS, check(root).getChildValue("MSG_CD"));
	}

	@Test
	public void processPassesListedTxCodeAndChannel() throws Exception {
		// A listed transaction code (GWA.TX_CD) or channel passes with no id at all;
		// GWA.SYS_CNL=OPEN passes even when the top-level SYS_CNL is SMS.
		String[][] cases = {
				{ "GWA.TX_CD=TX01", "SYS_CNL=SMS" },
				{ "GWA.SYS_CNL=OPEN", "SYS_CNL=SMS" },
				{ "SYS_CNL=OPEN" } };
		for (String[] nameValues : cases) {
			HiETF gwa = check(nameValues);
			assertEquals(Arrays.toString(nameValues), PASS, gwa.getChildValue("MSG_CD"));
			assertEquals("Y", gwa.getChildValue("RED_LST_CHK"));
		}
	}

	@Test
	public void processTakesTheIdOfEachChannel() throws Exception {
		// Each row is the expected code followed by inputs. CMPAY takes MBLNO_OR_LOGID or USR_ID;
		// SMS and SCP take MBL_NO; PS01 takes SUB_AC; BOSS takes RTE_VAL only when RTE_TYP=01 and
		// otherwise MBL_NO; BS01 takes PE_USR_ID; SP01 takes ALS_NM, SUB_AC or the number after a
		// "016MP" prefix in AD_DT; RPM fails with SUB_AC, and OTHER takes SUB_AC but not RTE_VAL.
		String[][] cases = {
				{ PASS, "SYS_CNL=CMPAY", "MBLNO_OR_LOGID=13800000000" },
				{ PASS, "SYS_CNL=CMPAY", "USR_ID=admin" },
				{ FAIL, "SYS_CNL=CMPAY" },
				{ PASS, "SYS_CNL=SMS", "MBL_NO=13800000000" },
				{ FAIL, "SYS_CNL=SMS", "USR_ID=13800000000" },
				{ PASS, "SYS_CNL=PS01", "SUB_AC=POS01" },
				{ FAIL, "SYS_CNL=PS01", "MBL_NO=13800000000" },
				{ PASS, "SYS_CNL=BOSS", "RTE_TYP=01", "RTE_VAL=13800000000" },
				{ FAIL, "SYS_CNL=BOSS", "RTE_TYP=01", "MBL_NO=13800000000" },
				{ PASS, "SYS_CNL=BOSS", "RTE_TYP=02", "MBL_NO=13800000000" },
				{ FAIL, "SYS_CNL=BOSS", "RTE_VAL=13800000000" },
				{ PASS, "SYS_CNL=BS01", "PE_USR_ID=ACCT01" },
				{ FAIL, "SYS_CNL=BS01" },
				{ PASS, "SYS_CNL=SCP", "MBL_NO=13800000000" },
				{ FAIL, "SYS_CNL=SCP", "USR_ID=13800000000" },
				{ PASS, "SYS_CNL=SP01", "ALS_NM=ACCT01" },
				{ PASS, "SYS_CNL=SP01", "SUB_AC=12345678901234567890" },
				{ PASS, "SYS_CNL=SP01", "AD_DT=016MP13800000000" },
				{ FAIL, "SYS_CNL=SP01", "AD_DT=016MP           " },
				{ FAIL, "SYS_CNL=SP01", "AD_DT=016XX13800000000" },
				{ PASS, "SYS_CNL=IPS", "ALS_NM=ACCT01" },
				{ FAIL, "SYS_CNL=RPM", "SUB_AC=POS01" },
				{ PASS, "SYS_CNL=OTHER", "SUB_AC=12345678901234567890" },
				{ FAIL, "SYS_CNL=OTHER", "RTE_VAL=13800000000" } };
		for (String[] c : cases) {
			// copyOfRange drops index 0, the expected code, before the pairs are passed to check.
			HiETF gwa = check(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(Arrays.toString(c), c[0], gwa.getChildValue("MSG_CD"));
		}
	}

	@Test
	public void processSetsReplyFieldsOnFailure() throws Exception {
		HiETF root = new HiETF();
		// A BOSS failure writes RspType, BR_NO, RspCode and a LAND_JRN of 14 digits followed by 16
		// nines to the root, but not TRSP_CD.
		check(root, "SYS_CNL=BOSS", "MBL_NO=13900000000");
		assertEquals("2", root.getChildValue("RspType"));
		assertEquals("999999", root.getChildValue("BR_NO"));
		assertEquals("2998", root.getChildValue("RspCode"));
		assertTrue(root.getChildValue("LAND_JRN").matches("\\d{14}9{16}"));
		assertNull(root.getChildValue("TRSP_CD"));

		root = new HiETF();
		// An SCP failure writes TRSP_CD=0005 in place of the BOSS reply code.
		check(root, "SYS_CNL=SCP", "MBL_NO=13900000000");
		assertEquals("0005", root.getChildValue("TRSP_CD"));
		assertNull(root.getChildValue("RspCode"));
	}

	@Test
	public void setRedTypeClassifiesId() {
		// Eleven digits give type 1 and twenty digits give type 4; eleven characters containing a
		// letter, and other text, give type 2.
		assertEquals(1, HiRedListCheck.setRedType("13800000000"));
		assertEquals(4, HiRedListCheck.setRedType("12345678901234567890"));
		assertEquals(2, HiRedListCheck.setRedType("1380000000a"));
		assertEquals(2, HiRedListCheck.setRedType("ACCT01"));
	}

	@Test
	public void checkRedListFindsTypeValueAndFlag() throws Exception {
		// A match needs the same type, the same id and flag 1: type 2 misses, and flag 0 misses.
		assertTrue(HiRedListCheck.checkRedList(1, "13800000000", redFile));
		assertFalse(HiRedListCheck.checkRedList(2, "13800000000", redFile));
		assertFalse(HiRedListCheck.checkRedList(1, "13900000000", redFile));
		try {
			// A directory cannot be read as the list, so checkRedList throws HiException instead
			// of returning false.
			HiRedListCheck.checkRedList(1, "13800000000", redFile.getParentFile());
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(FAIL));
		}
	}
}
