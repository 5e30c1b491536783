/*
 * Holds the constants that AdManager and AdView share: two page templates whose <{...}>
 * placeholders are filled by regex replacement with the escaped patterns below, the ad ID pattern,
 * size and timing limits, and the rule for attribute keys.
 */
package jp.co.welverex.sane.android;

class Resources {

	/**
	 * Embedded in the page as cw.SDKVer.
	 */
	private static int _sdk_ver = 20300;
	
	static final class data {
		/**
		 * The page sets cw flags and writes a script tag for DEFURL with a random query suffix, so
		 * each load requests a distinct URL. It then calls cw.adInvoke with ATTR inside a div
		 * named DIVID. The body is sized AD_WIDTH by AD_HEIGHT, the size layoutViews scales, and
		 * the written closing script tag is split so the parser does not end the outer script
		 * early.
		 */
		static final String html_template = 
				"<!DOCTYPE html>"									+
						"<html>"											+
						"<head>"											+
						"<meta charset=\"UTF-8\" />"						+
						"<title>Exchanged By Wing It</title>"				+
						"<script type=\"text/javascript\">"					+
						"if(typeof cw=='undefined'){cw={};};"				+
						"cw.isAPS=true;"									+
						"cw.RTTavailable=true;"								+
						"cw.SDKVer="										+
						_sdk_ver + ";"										+
						"var nowimpl=!!Date.now;"							+
						"cw_now=nowimpl?Date.now():+new Date;"				+
						"cw_random=cw_now+Math.round(Math.random()*100000000);"+
						"if(!cw_pageNum)var cw_pageNum=cw_random;"			+
						"document.write('<sc'+'ript type=\"text/javascript\" src=\""	+
						"<{DEFURL}>" + "?_"									+
						"'+cw_random+'\" charset=\"UTF-8\"><\\/scr'+'ipt>');"	+
						"</script>"											+
						"<style>"											+
						"*{margin:0;padding:0}"								+
						"html,body{"										+
						"width:" + defs.AD_WIDTH + "px;"					+
						"height:" + defs.AD_HEIGHT +"px;"					+
						"background-color:transparent;"						+
						"}"													+
						"</style>"											+
						"</head>"											+
						"<body>"											+
						"<div id=\"<{DIVID}>\">"							+
						"<script type=\"text/javascript\" charset=\"UTF-8\">"	+
						"cw.genApPrms=<{ATTR}>;cw.adInvoke"					+
						"(\""+"<{DIVID}>"+"\");"							+
						"</script>"											+
						"</div>"											+
						"</body>"											+
						"</html>";

		/**
		 * Runs as a javascript: URL in the page already loaded: it pauses, swaps in new
		 * attributes, reinvokes, re-enables and calls adInvokeRst for the div.
		 */
		static final String js_template = 
				"javascript:cw.RTTavailable=false;cw.genApPrms=<{ATTR}>;"	+
						"cw.reinvoke();cw.RTTavailable=true;cw.adInvokeRst"			+
						"(\""+"<{DIVID}>"+"\");";
	}

	static final class string {
		/**
		 * spe, then four digits and a nonzero digit or exactly 00000, then an underscore and one
		 * digit, with group 1 leaving out the suffix: "spe12341_0" yields "spe12341", and
		 * "spe12340_0" does not match.
		 */
		static final String ad_id_regex = "(spe([0-9]{4}[1-9]|00000))_[0-9]";
		static final String def_url_template = "http://error.<{SUBDOMAIN}>.ads.example/cfdrM/cfdrMdef0_<{ADID}>_min.js";
		static final String def_url_domain = "<{SUBDOMAIN}>.ads.example";
		static final String ad_id_name = "CWADID";
		static final String template_url = "templateUrl";
		/**
		 * Braces are escaped because they are regex metacharacters.
		 */
		static final String sub_domain_replace_regex = "<\\{SUBDOMAIN\\}>";
		static final String def_url_replace_regex = "<\\{DEFURL\\}>";
		static final String ad_id_replace_regex = "<\\{ADID\\}>";
		static final String div_id_replace_regex = "<\\{DIVID\\}>";
		static final String attr_replace_regex = "<\\{ATTR\\}>";
	}

	static class defs {
		static final int AD_HEIGHT = 50;	//[dp]		
		static final int AD_WIDTH = 320;	//[dp]
		/**
		 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
		 */
		static final long UPDATE_INTERVAL_MILLI_SEC = 24L * 60 * 60 * 1000;	//[ms]
		static final int MAX_ATTR_STR_LENGTH = 1024;
	}

	/**
	 * Never returns false, since every failure throws; the first character must be A–Z, underscore
	 * or hyphen and later ones may also be digits, so "AGE_1" passes while "1AGE" and "age" throw.
	 */
	static boolean isValidKeyString(String str) throws IllegalCharacterException{
		if(str == null) throw new IllegalCharacterException("Key is null");
		if(str.length() == 0) throw new IllegalCharacterException("Key Length == 0");

		char c = str.charAt(0);
		if(!(('A' <= c && c <= 'Z') || '_' == c || '-' == c)) {
			throw new IllegalCharacterException("FirstCharacter of Key is not A-Z/_");
		}

		for(int i = 1; i < str.length(); ++i) {
			c = str.charAt(i);
			if(!(('A' <= c && c <= 'Z') || ('0' <= c && c <= '9') || '_' == c || '-' == c)) {
				throw new IllegalCharacterException("Key Contains Character Not A-Z/_");
			}
		}

		return true;
	}
}
