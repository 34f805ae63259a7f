/*
 * Turns a Unix time in seconds into a short Chinese label relative to the current day.
 * formatRelativeTime formats the time, today, yesterday and six days ago with one zero-padded
 * pattern and compares only the first ten characters, the date, so plain string comparison orders
 * days correctly. getChineseWeekday parses that date back to name its weekday.
 */
package imsdk.image;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 时间格式化工具。
 */
public final class TimeFormatter {
	private static String tag;
	
	private static String getCurrentTimeString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date());
	}
	
	private static String formatTimestamp(long timestampInMilliSeconds) {
		Date date = new Date(timestampInMilliSeconds);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(date);
	}
	
	private static String getChineseWeekday(String day) {
		String datestring = day;
		int year = Integer.valueOf(datestring.substring(0, 4));
		// Calendar months start at 0, hence the minus one; DAY_OF_WEEK counts Sunday as 1, so
		// subtracting one maps Sunday to 日.
		int month = Integer.valueOf(datestring.substring(5, 7)) - 1;
		int dayOfMonth = Integer.valueOf(datestring.substring(8, 10));
		Calendar c = Calendar.getInstance();
		c.set(year, month, dayOfMonth);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
		String[] WeekDay = new String[] { "日", "一", "二", "三", "四", "五", "六" };
		String week = "";
		switch (dayOfWeek) {
			case 0:
				week = WeekDay[0];
				break;
			case 1:
				week = WeekDay[1];
				break;
			case 2:
				week = WeekDay[2];
				break;
			case 3:
				week = WeekDay[3];
				break;
			case 4:
				week = WeekDay[4];
				break;
			case 5:
				week = WeekDay[5];
				break;
			case 6:
				week = WeekDay[6];
				break;
		}
		return "星期" + week;
	}
	
	/**
	 * 将时间变换为相对于当前时间而言的文字描述。
	 * @param timestampInSeconds 时间。
	 * @return 格式化过的时间文字表示，例如有“昨天 HH:mm”、“星期X HH:mm”、 “MM月dd日 HH:mm”和“HH:mm”等。
	 */
	public static String formatRelativeTime(long timestampInSeconds) {
		
		if (timestampInSeconds <= 0) {
			return "";
		}
		
		Date time = new Date(timestampInSeconds * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String oleTime = sdf.format(time);
		//格式化时间
		Date curDate = new Date();
		String curTime = sdf.format(curDate);
		//获取前一天
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.DATE, -1);
		String beforeNowDateStr = sdf.format(cal.getTime());
		//获取一周前
		Calendar calw = new GregorianCalendar();
		calw.add(Calendar.DATE, -6);
		String beforeNowDateStrw = sdf.format(calw.getTime());
		
		String newTime = "";
		if (oleTime.substring(0, 10).compareTo(curTime.substring(0, 10)) == 0) {
			newTime = oleTime.substring(11, 16);
		} else if (oleTime.substring(0, 10).compareTo(beforeNowDateStr.substring(0, 10)) == 0) {
			newTime = "昨天 " + oleTime.substring(11, 16);
		} else if (oleTime.substring(0, 10).compareTo(beforeNowDateStrw.substring(0, 10)) > 0
				&& oleTime.substring(0, 10).compareTo(beforeNowDateStr.substring(0, 10)) < 0) {
			String week = getChineseWeekday(oleTime);
			newTime = week + " " + oleTime.substring(11, 16);
		} else {
			newTime = new SimpleDateFormat("MM月dd日 HH:mm").format(time);
			// A leading zero of the month is dropped, so 03月05日 14:20 becomes 3月05日 14:20; the day
			// keeps its zero.
			String first = newTime.charAt(0) + "";//判断第一个是不是0
			if (first.equals("0")) {
				newTime = newTime.substring(1);
			}
		}
		
		return newTime;
	}
	
}
