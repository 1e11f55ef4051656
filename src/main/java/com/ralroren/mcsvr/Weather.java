package com.ralroren.mcsvr;

// Weather data of a city as IMcSvrActivity.getWeaterInfo hands it out
public class Weather {

	// one forecast day
	public static class WeatherInfo {
		public String wea;		// weather text
		public String temp;		// temperature text
		public String wind;		// wind text
		public String icon;		// icon file name under the Weather media folder
	}

	public static class CityWeather {
		public String city;
		public int days;			// entries of info in use
		public WeatherInfo[] info;
		public String quality;	// air quality
		public String pm25;
		public String armtime;	// time of the alarm, "yyyy-MM-dd HH:mm:ss"
		public String arm1;		// alarm texts
		public String arm2;
	}
}
