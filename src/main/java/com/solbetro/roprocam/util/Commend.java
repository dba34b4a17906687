/*
 * Holds shared static option tables for device settings. Each table is a list of GraphicItem built
 * from an id string, a label and a false flag. init fills the photo and record resolution,
 * cycle-record, G-sensor and language lists, using the Context for resource strings and choosing
 * cycle-record entries by Utils.g_current_oem. initlevel2 fills the TV type, light frequency,
 * HS_StopCarlook and exposure lists. Each method clears the lists it fills before adding, so
 * calling it again rebuilds the entries rather than duplicating them. A list stays empty until its
 * method has run.
 */
package com.solbetro.roprocam.util;

import android.content.Context;

import com.dkhs.carcamdv.R;
import com.solbetro.roprocam.util.hisi.LuHisiDeviceParamModel;
import com.solbetro.roprocam.vo.GraphicItem;

import java.util.ArrayList;
import java.util.List;

public class Commend {

	/**
	 * In most lists the id equals the item's position, starting at 0. Language and the
	 * HS_StopCarlook lists break this, so code that looks an entry up by id should not use the id
	 * as an index.
	 */
	public static List<GraphicItem> photoResolutiondataList = new ArrayList<>();
	public static List<GraphicItem> recordResolutiondatalist = new ArrayList<>();
	public static List<GraphicItem> cycleRecord = new ArrayList<>();
	public static List<GraphicItem> Language = new ArrayList<>();
	public static List<GraphicItem> Language_cn = new ArrayList<>();
	public static List<GraphicItem> Language_tw = new ArrayList<>();

	public static List<GraphicItem> HS_TVtype = new ArrayList<>();
	public static List<GraphicItem> HS_Ligntlv = new ArrayList<>();
	public static List<GraphicItem> HS_StopCarlook = new ArrayList<>();
	public static List<GraphicItem> HS_StopCarlook_cn = new ArrayList<>();
	public static List<GraphicItem> HS_StopCarlook_tw = new ArrayList<>();
	public static List<GraphicItem> HS_Gsensor = new ArrayList<>();
	public static List<GraphicItem> HS_Exposure = new ArrayList<>();

	/**
	 * Nothing in this class adds to or reads this list.
	 */
	public static ArrayList<String> deleteFileList = new ArrayList<String>();

	/**
	 * These flags start false and are never changed by this class.
	 */
	public static boolean fresh_Local_Image = false;
	public static boolean fresh_Local_Video = false;
	public static boolean fresh_Local_Locked = false;

	/**
	 * Both models start null, and neither init method assigns them.
	 */
	public static LuHisiDeviceParamModel gsensorModel = null;
	public static LuHisiDeviceParamModel cycleModel = null;


	/**
	 * Needs a Context for the resource strings. HS_Gsensor is cleared and refilled here, while the
	 * other HS_ lists belong to initlevel2.
	 */
	public static void init(Context context){
		Commend.photoResolutiondataList.clear();
		Commend.recordResolutiondatalist.clear();
		Commend.cycleRecord.clear();
		Commend.Language.clear();
		Commend.Language_cn.clear();
		Commend.Language_tw.clear();
		Commend.HS_Gsensor.clear();

		Commend.photoResolutiondataList.add(new GraphicItem("0","12M",false));
		Commend.photoResolutiondataList.add(new GraphicItem("1","10M",false));
		Commend.photoResolutiondataList.add(new GraphicItem("2","8M",false));
		Commend.photoResolutiondataList.add(new GraphicItem("3","5M",false));
		Commend.photoResolutiondataList.add(new GraphicItem("4","3M",false));
		Commend.photoResolutiondataList.add(new GraphicItem("5","2MHD",false));
		Commend.photoResolutiondataList.add(new GraphicItem("6","VGA",false));
		Commend.photoResolutiondataList.add(new GraphicItem("7","1M",false));

		Commend.recordResolutiondatalist.add(new GraphicItem("0","1080P",false));
		Commend.recordResolutiondatalist.add(new GraphicItem("1","720P",false));

		// The branch sets which durations the ids 0 to 2 stand for. The axper OEM gets four
		// entries (1, 2, 3 and 5 minute strings), the trendvision, prology, carcam and roadgid
		// OEMs get 1, 2 and 3, and every other OEM gets 1, 3 and 5. For example, id "1" is the
		// 2-minute string in the named branches but the 3-minute string in the default one, so an
		// id means a duration only together with the OEM.
		if(Utils.g_current_oem == Utils.g_oem_axper){
			Commend.cycleRecord.add(new GraphicItem("0", context.getResources().getString(R.string.global_minute_1),false));
			Commend.cycleRecord.add(new GraphicItem("1",  context.getResources().getString(R.string.global_minute_2), false));
			Commend.cycleRecord.add(new GraphicItem("2",  context.getResources().getString(R.string.global_minute_3),false));
			Commend.cycleRecord.add(new GraphicItem("3",  context.getResources().getString(R.string.global_minute_5),false));
		}else if(Utils.g_current_oem == Utils.g_oem_trendvision||Utils.g_current_oem == Utils.g_oem_prology){
			Commend.cycleRecord.add(new GraphicItem("0",  context.getResources().getString(R.string.global_minute_1),false));
			Commend.cycleRecord.add(new GraphicItem("1",  context.getResources().getString(R.string.global_minute_2),false));
			Commend.cycleRecord.add(new GraphicItem("2",  context.getResources().getString(R.string.global_minute_3),false));
		}else if(Utils.g_current_oem == Utils.g_oem_carcam || Utils.g_current_oem == Utils.g_oem_roadgid){
			Commend.cycleRecord.add(new GraphicItem("0", context.getResources().getString(R.string.global_minute_1),false));
			Commend.cycleRecord.add(new GraphicItem("1",  context.getResources().getString(R.string.global_minute_2),false));
			Commend.cycleRecord.add(new GraphicItem("2",  context.getResources().getString(R.string.global_minute_3),false));
		}else{
			Commend.cycleRecord.add(new GraphicItem("0", context.getResources().getString(R.string.global_minute_1),false));
			Commend.cycleRecord.add(new GraphicItem("1", context.getResources().getString(R.string.global_minute_3),false));
			Commend.cycleRecord.add(new GraphicItem("2", context.getResources().getString(R.string.global_minute_5),false));
		}

		//G sensor
		Commend.HS_Gsensor.add(new GraphicItem("0",  context.getResources().getString(R.string.dev_setting_level_close),false));
		Commend.HS_Gsensor.add(new GraphicItem("1",  context.getResources().getString(R.string.dev_setting_level_low),false));
		Commend.HS_Gsensor.add(new GraphicItem("2",  context.getResources().getString(R.string.dev_setting_level_medium),false));
		Commend.HS_Gsensor.add(new GraphicItem("3",  context.getResources().getString(R.string.dev_setting_level_high),false));

		// The ids run 6, 7, 0, so the position differs from the id. The three language lists share
		// ids and order and differ only in the script of their labels.
		Commend.Language.add(new GraphicItem("6","简体中文",false));
		Commend.Language.add(new GraphicItem("7","繁体中文",false));
		Commend.Language.add(new GraphicItem("0","English",false));

		Commend.Language_cn.add(new GraphicItem("6","简体中文",false));
		Commend.Language_cn.add(new GraphicItem("7","繁体中文",false));
		Commend.Language_cn.add(new GraphicItem("0","英语",false));
		Commend.Language_tw.add(new GraphicItem("6","簡體中文",false));
		Commend.Language_tw.add(new GraphicItem("7","繁體中文",false));
		Commend.Language_tw.add(new GraphicItem("0","英語",false));
	}

	/**
	 * Needs no Context, since every label here is a literal. It clears only the six lists it
	 * refills.
	 */
	public static void initlevel2(){

		Commend.HS_TVtype.clear();
		Commend.HS_Ligntlv.clear();
		Commend.HS_StopCarlook.clear();
		Commend.HS_StopCarlook_cn.clear();
		Commend.HS_StopCarlook_tw.clear();
		Commend.HS_Exposure.clear();

		Commend.HS_TVtype.add(new GraphicItem("0","NTSC",false));
		Commend.HS_TVtype.add(new GraphicItem("1","PAL",false));

		Commend.HS_Ligntlv.add(new GraphicItem("0","50HZ",false));
		Commend.HS_Ligntlv.add(new GraphicItem("1","60HZ",false));

		// The ids start at 1 here, so an entry sits at position id − 1 in all three HS_StopCarlook
		// lists, and those lists differ only in label language.
		Commend.HS_StopCarlook.add(new GraphicItem("1","OFF",false));
		Commend.HS_StopCarlook.add(new GraphicItem("2","LOW",false));
		Commend.HS_StopCarlook.add(new GraphicItem("3","Medium",false));
		Commend.HS_StopCarlook.add(new GraphicItem("4","HIGH",false));


		Commend.HS_StopCarlook_cn.add(new GraphicItem("1","关闭",false));
		Commend.HS_StopCarlook_cn.add(new GraphicItem("2","低",false));
		Commend.HS_StopCarlook_cn.add(new GraphicItem("3","中",false));
		Commend.HS_StopCarlook_cn.add(new GraphicItem("4","高",false));

		Commend.HS_StopCarlook_tw.add(new GraphicItem("1","關閉",false));
		Commend.HS_StopCarlook_tw.add(new GraphicItem("2","低",false));
		Commend.HS_StopCarlook_tw.add(new GraphicItem("3","中",false));
		Commend.HS_StopCarlook_tw.add(new GraphicItem("4","高",false));

		// Thirteen steps from +2.0 down to −2.0 in thirds, with id equal to position. Id n is
		// labelled (6 − n)/3: id 3 gives +1.0, id 6 gives +0.0, and id 9 gives −1.0.
		Commend.HS_Exposure.add(new GraphicItem("0","+2.0",false));
		Commend.HS_Exposure.add(new GraphicItem("1","+5/3",false));
		Commend.HS_Exposure.add(new GraphicItem("2","+4/3",false));
		Commend.HS_Exposure.add(new GraphicItem("3","+1.0",false));
		Commend.HS_Exposure.add(new GraphicItem("4","+2/3",false));
		Commend.HS_Exposure.add(new GraphicItem("5","+1/3",false));
		Commend.HS_Exposure.add(new GraphicItem("6","+0.0",false));
		Commend.HS_Exposure.add(new GraphicItem("7","-1/3",false));
		Commend.HS_Exposure.add(new GraphicItem("8","-2/3",false));
		Commend.HS_Exposure.add(new GraphicItem("9","-1.0",false));
		Commend.HS_Exposure.add(new GraphicItem("10","-4/3",false));
		Commend.HS_Exposure.add(new GraphicItem("11","-5/3",false));
		Commend.HS_Exposure.add(new GraphicItem("12","-2.0",false));

	}
	
}
