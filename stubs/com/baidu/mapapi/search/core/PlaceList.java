// Stand-in data for the Baidu map/location/search SDK (which no registry serves): the places its
// geocoding, reverse geocoding, place search and location fix are answered from.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** The known places (bd09ll), and the fixed position the location client reports. */
public final class PlaceList {
	public static final class Place {
		public final String name, province, city, district, address;
		public final double latitude, longitude;

		Place(String name, String province, String city, String district, String address, double latitude, double longitude) {
			this.name = name;
			this.province = province;
			this.city = city;
			this.district = district;
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.city = city;
			info.address = address;
			info.location = new LatLng(latitude, longitude);
			return info;
		}
	}

	public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
			new Place("天安门", "北京市", "北京市", "东城区", "北京市东城区东长安街", 39.915119, 116.403963),
			new Place("东城区第一幼儿园", "北京市", "北京市", "东城区", "北京市东城区北池子大街", 39.921852, 116.407215),
			new Place("王府井百货大楼", "北京市", "北京市", "东城区", "北京市东城区王府井大街255号", 39.917206, 116.417523),
			new Place("北京站", "北京市", "北京市", "东城区", "北京市东城区毛家湾胡同甲13号", 39.910302, 116.433918),
			new Place("北京大学", "北京市", "北京市", "海淀区", "北京市海淀区颐和园路5号", 39.998877, 116.316833),
			new Place("清华大学", "北京市", "北京市", "海淀区", "北京市海淀区双清路30号", 40.009645, 116.333374),
			new Place("中关村第一小学", "北京市", "北京市", "海淀区", "北京市海淀区中关村南路", 39.984901, 116.322056),
			new Place("朝阳公园", "北京市", "北京市", "朝阳区", "北京市朝阳区朝阳公园南路1号", 39.947792, 116.486872),
			new Place("东方明珠", "上海市", "上海市", "浦东新区", "上海市浦东新区世纪大道1号", 31.245414, 121.506379),
			new Place("人民广场", "上海市", "上海市", "黄浦区", "上海市黄浦区人民大道", 31.238058, 121.481263),
			new Place("徐汇区阳光幼儿园", "上海市", "上海市", "徐汇区", "上海市徐汇区漕溪北路", 31.200136, 121.443582),
			new Place("上海火车站", "上海市", "上海市", "静安区", "上海市静安区秣陵路303号", 31.256134, 121.462572)));

	/** The position the location client reports: near 天安门, 北京市东城区. */
	public static final double FIX_LATITUDE = 39.916527, FIX_LONGITUDE = 116.405285;

	private PlaceList() {
	}

	/** Distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The places sorted nearest first from the point. */
	public static List<Place> byDistance(final double latitude, final double longitude) {
		List<Place> places = new ArrayList<Place>(PLACES);
		Collections.sort(places, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(latitude, longitude, a.latitude, a.longitude),
						distance(latitude, longitude, b.latitude, b.longitude));
			}
		});
		return places;
	}

	/** One name lies in the other (so 北京 matches 北京市); a null or empty query matches all. */
	public static boolean matches(String value, String query) {
		return query == null || query.isEmpty() || value.contains(query) || query.contains(value);
	}
}
