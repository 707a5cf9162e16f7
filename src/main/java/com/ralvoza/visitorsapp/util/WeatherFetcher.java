package com.ralvoza.visitorsapp.util;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Utility class to retrieve the weather for a given location.
 *
 */
public class WeatherFetcher implements AsyncDataRequestDelegate {
	
	/**
	 * Results live in temperature and timestamp; a null delegate means success and failure go
	 * unreported.
	 */
	private WeatherFetcherDelegate delegate;
	private AsyncDataRequest request;
	private int temperature;
	private Date timestamp;
	
	/**
	 * Request weather information based on the given location name.
	 * 
	 * @param location_string Name of location used in the Google Weather API
	 */
	public void updateWithLocation(String location_string) {
		// The location is URL-encoded into the query, and hl=en asks for an English response.
		String weather_url = "http://google.com/ig/api?hl=en&weather="+URLEncoder.encode(location_string);
		request = new AsyncDataRequest(this);
		try {
			// This object is the request's delegate, so the outcome comes back through
			// onDataReceived or onConnectionFailed.
			request.execute(new URL(weather_url));
		} catch (MalformedURLException e) {
			Util.log_w("WeatherFetcher tried to fetch weather from malformed URL: "+weather_url);
			if (delegate != null) {
				delegate.weatherFetcherDidFail(this);
			}
		}
	}
	
	/**
	 * Helper function for converting celcius to fahrenheit.
	 * 
	 * @param celcius Temperature in celcius
	 * @return Temperature in fahrenheit, rounded to the nearest tenth.
	 */
	public static double celciusToFahrenheit(int celcius) {
		// Scaling by 10, rounding and dividing keeps one decimal: 21 °C gives 69.8 °F.
		return Math.round( ((celcius*1.8)+32) * 10.0) / 10.0;
	}
	
	@Override
	public void onConnectionFailed(AsyncDataRequest dataRequest, String error) {
		Util.log_i("WeatherFetcher couldn't connect to URL");
		if (delegate != null) {
			delegate.weatherFetcherDidFail(this);
		}
	}
	
	@Override
	public void onDataReceived(AsyncDataRequest dataRequest, byte[] data) {
		
		try {
			// Fails with an exception if XPath isn't available on this platform
			Class.forName("javax.xml.xpath.XPathFactory");
			XPath xPath = XPathFactory.newInstance().newXPath();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Rejecting DOCTYPEs and leaving entities unexpanded keeps declared entity content
				// out of the parsed document. Parsers lacking the feature are still used.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// Parser doesn't support the feature
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document xml_doc =	builder.parse(new ByteArrayInputStream(data));
			
			// The celcius temperature is in the "data" attribute of current_conditions/temp_c
			Node tempCNode = (Node)xPath.evaluate(".//current_conditions/temp_c", xml_doc, XPathConstants.NODE);
			// A missing temp_c node or data attribute throws here and is reported as a failure
			// below.
			Node tempC = tempCNode.getAttributes().getNamedItem("data");
			
			temperature = Integer.parseInt(tempC.getNodeValue());
			// Set only after a successful parse; a failure leaves the previous temperature and
			// timestamp unchanged.
			timestamp = new Date();
			if (delegate != null) {
				delegate.weatherFetcherDidSucceed(this);
			}
		} catch (Exception e) {
			Util.log_w("WeatherFetcher couldn't parse weather XML");
			if (delegate != null) {
				delegate.weatherFetcherDidFail(this);
			}
		}
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String getString(int resid) {
		return null;
	}

	public WeatherFetcherDelegate getDelegate() {
		return delegate;
	}

	public void setDelegate(WeatherFetcherDelegate delegate) {
		this.delegate = delegate;
	}

}
