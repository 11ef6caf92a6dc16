/*
 * Error value with a kind and an optional cause. Kind NONE means no error, and isOccurred is true
 * for every other kind; description and userData are never set by these constructors.
 */
package com.ixsafen;

public class IGGError {

	public enum Type {
		NONE, 
		SYSTEM, 
		REMOTE, 
		BUSINESS
	};
	
	protected Type type;
	
	protected Exception original;
	
	public String description;
	/**
	 * Contains any user-defined data
	 */
	public Object userData;
	
	/**
	 * Success value: callers test isOccurred on it rather than checking for null, as the login CGI
	 * callback does.
	 */
	public static IGGError NoneError() {
		return new IGGError(Type.NONE, null);
	}
	
	
	public static IGGError systemError(Exception original) {
		return new IGGError(Type.SYSTEM, original);
	}
	
	public static IGGError remoteError(Exception original) {
		return new IGGError(Type.REMOTE, original);
	}

	public static IGGError businessError(Exception original) {
		return new IGGError(Type.BUSINESS, original);
	}

	
	
	public IGGError(Type type, Exception original) {
		this.type = type;
		this.original = original;
	}
	
	public boolean isNone() {
		return type == Type.NONE;
	}
	
	public boolean isOccurred() {
		return type != Type.NONE;
	}
	
	
	public Type getType() {
		return type;
	}
	
	public Exception getOriginal() {
		return original;
	}
}
