/*
 * Describes a purchasable item, built through the nested Builder into an immutable object whose
 * sizes check() validates.
 */
package com.ixrorio.kuronekopayment;

import java.io.UnsupportedEncodingException;

public class Product {

    private static final String SHIFT_JIS = "Shift_JIS";
	private final String id;
	private final String payload;
	private final boolean isManaged; 
	private final String reqDecriptionToGameServer;
	
	
	private Product(Builder builder){
		
		this.id = builder.id;
		this.payload = builder.payload;
		this.isManaged = builder.isManaged;
		this.reqDecriptionToGameServer = builder.reqDecriptionToGameServer;
	}
	
	public String getId(){
		return this.id;
	}
	
	public String getPayload(){
		return this.payload;
	}
	
	public boolean isManaged() {
		return isManaged;
	}
	
	/**
	 * 게임 서버에 전달할 결제 아이템 설명
	 * @return
	 */
	public String getReqDecriptionToGameServer() {
		return reqDecriptionToGameServer;
	}
	

    /**
     * Measures Shift_JIS byte lengths, not characters: the id must fit in 50 bytes and the
     * game-server description in 128. A 30-character kana id takes 2 bytes per character, 60 bytes
     * in all, and fails. If the charset is unsupported, the error is printed and the result is
     * false.
     */
    public boolean check() {
        try {
            return (this.getId().getBytes(SHIFT_JIS).length <= 50
                    && this.getReqDecriptionToGameServer().getBytes(SHIFT_JIS).length <= 128);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }
	
	public static class Builder{
		private final String id;
		private String payload;
		/**
		 * Items are managed unless isManaged(false) is called, and payload and description stay
		 * null when not set.
		 */
		private boolean isManaged=true;
		private String reqDecriptionToGameServer;
		
		public Builder(String id){
			this.id=id;
		}
		
		public Builder payload(String val){
			this.payload=val;
			return this;
		}
		
		public Builder isManaged(boolean val) {
			this.isManaged=val;
			return this;
		}
		
		public Builder reqDecriptionToGameServer(String val) {
			this.reqDecriptionToGameServer = val;
			return this;
		} 
		
		public Product build(){
			return new Product(this);
		}

	}

}
