/*
 * Caches the results of server-side reads, keyed by a hash of the command and its arguments. Each
 * read (zrange, get, hget, hlen, tagList) answers from the cache if it can; otherwise it registers
 * a listener once per hash and records the hash in cacheRegistered, so repeated calls don't
 * register again. The zrange, get, hget and hlen listeners pass only the first pushed value to the
 * caller and store every value, so later pushes refresh the cache without a callback. tagList
 * instead keeps the newest callback per hash and calls it on every push. hset skips writes equal
 * to the cached HGET value; tagListLeave and reset drop cached state before delegating.
 */
package com.lordalin.shot;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;

public class ShotMap extends ShotRedis {

	/**
	 * Last value pushed for each hash; keys come from hashCode for commands and hashTag for tags.
	 */
	protected HashMap<String, JsonValue> cache = new HashMap<String, JsonValue>();
	
	/**
	 * Used only by tagList, and overwritten by each tagList call, so pushes for a tag reach
	 * whichever callback asked last.
	 */
	protected HashMap<String, Shot.Callback> cacheCallback = new HashMap<String, Shot.Callback>();
	
	/**
	 * Hashes whose listener is already registered; set before any reply arrives, so a second call
	 * while the first is pending does not register twice.
	 */
	protected HashSet<String> cacheRegistered = new HashSet<String>();
	
	public ShotMap(final String host, String namespace, String secret) throws URISyntaxException {
		super(host, namespace, secret);
	}
	
	/**
	 * Returns true only when a new listener was registered. When a registration is already pending
	 * it returns false and call is never invoked, because the listener holds only the first
	 * caller's callback.
	 */
	public boolean zrange(String key, int start, int end, Shot.Callback call) {
		
		final String hash = hashCode(Read.ZRANGE, key, start, end);
		
		if(cache.containsKey(hash)) {
			call.call(cache.get(hash));
			return false;
		}
		
		if(!cacheRegistered.contains(hash)) {
			final Shot.Callback callback = call;
			register(Read.ZRANGE, key, start, end, new Shot.Callback() {
				@Override
				public void call(JsonValue obj) {
					// The caller hears only the first push, while the cache is still empty; later
					// pushes just overwrite the cached value.
					if(!cache.containsKey(hash)) callback.call(obj);
					cache.put(hash, obj);
				}
			});
			cacheRegistered.add(hash);
			return true;
		}

		return false;
	}

	/**
	 * Unlike the other reads, this returns false only on a cache hit, and true both for a new
	 * registration and for one already pending.
	 */
	public boolean get(String key, Shot.Callback call) {
		String hash = hashCode(Read.GET, key);
		
		if(cache.containsKey(hash)) {
			call.call(cache.get(hash));
			return false;
		}
		
		if(!cacheRegistered.contains(hash)) {
			final String fHash = hash;
			final Shot.Callback callback = call;
			register(Read.GET, key, new Shot.Callback() {
				@Override
				public void call(JsonValue obj) {
					if(!cache.containsKey(fHash)) callback.call(obj);
					cache.put(fHash, obj);
				}
			});
			cacheRegistered.add(hash);
		}
		
		return true;
	}
	
	public void incrby(String key, int amount) {
		write(Target.global, Write.INCRBY, key, amount);
	}
	
	/**
	 * Writes a hash field unless the cached value already equals it
	 */
	public boolean hset(String key, String field, JsonValue value) {

		String cacheKey = hashCode(Read.HGET, key, field);
		
		// With nothing cached, get returns null, equals is false and the write goes ahead; the
		// cache itself is not updated here but by the HGET listener's next push.
		if(value.equals(cache.get(cacheKey))) return false;
		
		write(Target.global, Write.HSET, key, field, value);
		
		return true;
	}
	
	public boolean hget(String key, String field, Shot.Callback call) {
		
		String hash = hashCode(Read.HGET, key, field);
		
		if(cache.containsKey(hash)) {
			// The caller gets a value parsed anew from the cached JSON text rather than the cached
			// object itself.
			call.call(Json.parse(cache.get(hash).toString()));
			return false;
		}
		
		if(!cacheRegistered.contains(hash)) {
			final String fHash = hash;
			final Shot.Callback callback = call;
			register(Read.HGET, key, field, new Shot.Callback() {
				@Override
				public void call(JsonValue obj) {
					if(!cache.containsKey(fHash)) callback.call(obj);
					cache.put(fHash, obj);
				}
			});
			cacheRegistered.add(hash);
			return true;
		}

		return false;
	}
	
	public boolean hlen(String key, Shot.Callback call) {
		
		String hash = hashCode(Read.HLEN, key);
		
		if(cache.containsKey(hash)) {
			call.call(Json.parse(cache.get(hash).toString()));
			return false;
		}
		
		if(!cacheRegistered.contains(hash)) {
			final String fHash = hash;
			final Shot.Callback callback = call;
			register(Read.HLEN, key, new Shot.Callback() {
				@Override
				public void call(JsonValue obj) {
					if(!cache.containsKey(fHash)) callback.call(obj);
					cache.put(fHash, obj);
				}
			});
			cacheRegistered.add(hash);
			return true;
		}

		return false;
	}

	@Override
	public boolean tagListLeave(Enum<?>... tagList) {
		// Clears each tag's cache, registration flag and callback first, so a later tagList on the
		// same tag registers afresh.
		for(Enum<?> tag : tagList) remove(hashTag(tag));
		return super.tagListLeave(tagList);
	}
	
	protected void remove(String hash) {
		cache.remove(hash);
		cacheRegistered.remove(hash);
		cacheCallback.remove(hash);
	}

	@Override
	public boolean tagList(Enum<?> tag, Shot.Callback call) {
		
		String hash = hashTag(tag);
		// Stored before the cache check so the listener registered by an earlier call forwards
		// pushes to this newest callback.
		cacheCallback.put(hash, call);
		
		if(cache.containsKey(hash)) {
			call.call(cache.get(hash));
			return false;
		}
		if(!cacheRegistered.contains(hash)) {
			final String fHash = hash;
			super.tagList(tag, new Shot.Callback() {
				@Override
				public void call(JsonValue obj) {
					cache.put(fHash, obj);
					// Called on every push, unlike the other reads, which forward only the first.
					cacheCallback.get(fHash).call(obj);
				}
			});
			cacheRegistered.add(hash);
			return true;
		}
		return false;
	}

	@Override
	public void reset() {
		// All three collections are cleared together so no hash stays marked registered without a
		// cached value or callback; then the superclass resets.
		cache.clear();
		cacheCallback.clear();
		cacheRegistered.clear();
		super.reset();
	}
}
