/*
 * Turns Redis-style commands and arguments into socket.io events. register subscribes to a read:
 * it takes the trailing callback off the arguments, hashes the command, key and remaining
 * arguments into an event name, stores a JSON join payload in joinHash when uniqueListener(hash)
 * is false, listens on that event through parseCall, and emits a register event. write emits a
 * write event with the target's ordinal position and rejects callbacks. exec sends an arbitrary
 * command by name and, when a callback comes last, passes an Ack that parses the reply as JSON.
 * The Write and Read enums list the command names that can be sent.
 */
package com.lordalin.shot;

import com.eclipsesource.json.Json;

import io.socket.client.Ack;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShotRedis extends Shot {
	
	public ShotRedis(String host, String namespace, String secret) throws URISyntaxException {
		super(host, namespace, secret);
	}

	/**
	 * The last element of args must be a Shot.Callback, else a RuntimeException is thrown; the
	 * returned hash is also the socket event name the callback listens on.
	 */
	protected String register(Read read, String key, Object... args) {
		
		ArrayList<Object> objList = toList(args);
		
		Object callback = null;
		if(objList.size() > 0) {
			callback = objList.get(objList.size()-1);
		}
		// Empty args leave callback null, which fails instanceof, so the throw happens before
		// remove could run on an empty list.
		if(!(callback instanceof Shot.Callback)) throw new RuntimeException("Last parameter should be Shot.Callback");
		objList.remove(objList.size()-1);
		String hash = hashCode(read, key, objList);
		
		if(!uniqueListener(hash)) {
			ArrayList<Object> tmp = new ArrayList<Object>(args.length+1);
			tmp.add(key);
			tmp.addAll(objList);
			// Stored payload is the JSON text of [read, [key, arg1, arg2, ...]], without the
			// callback.
			joinHash.put(hash, jsonCast(Arrays.asList(read, tmp)).toString());
		}
		
		socket.on(hash, parseCall((Shot.Callback) callback));
		socket.emit(Shot.Event.register.name(), hash, read, key, objList);
		
		return hash;
	}
	
	/**
	 * Executes a write command in the server
	 */
	protected void write(Shot.Target target, Write write, String key, Object... args) {
		
		// Sends the target's position in declaration order, e.g. the first constant gives 0,
		// instead of its name.
		int targetIndex = Arrays.asList(Shot.Target.values()).indexOf(target);
		
		// Writes get no reply listener, so a trailing callback is refused rather than sent as
		// data.
		if(args.length > 0 && args[args.length-1] instanceof Shot.Callback) {
			throw new RuntimeException("Last parameter can NOT be Shot.Callback");
		}
		
		ArrayList<Object> objList = toList(args);
		String hash = hashCode(write, key, objList);
		socket.emit(Shot.Event.write.name(), hash, targetIndex, write, key, objList);
	}

	/**
	 * Execute a Redis command that doesn't have shorthand support on ShotRedis
	 */
	protected void exec(Write write, Object... args) {
		exec(write.name(), args);
	}

	protected void exec(Read read, Object... args) {
		exec(read.name(), args);
	}

	protected void exec(String command, Object... args) {
		ArrayList<Object> objList = toList(args);
		Object callback = null;
		if(objList.size() > 0) {
			callback = objList.get(objList.size()-1);
		}
		
		// A trailing callback switches to the acknowledged form of emit; without one the command
		// is sent with no way to read a reply.
		if(callback instanceof Callback) {
			objList.remove(objList.size()-1);
			final String hash = hashCode(command, Arrays.asList(objList));
			final Object fFallback = callback;
			socket.emit(Shot.Event.exec.name(), hash, command, Arrays.asList(objList), new Ack() {
				@Override
				public void call(Object... args) {
					// The reply's first argument must be a String of JSON; any other type throws
					// ClassCastException inside the Ack.
					String vars = (String) args[0];
					((Callback) fFallback).call(Json.parse(vars));
				}
			});
		} else {
			String hash = hashCode(command, Arrays.asList(objList));
			socket.emit(Shot.Event.exec.name(), hash, command, Arrays.asList(objList));
		}
	}

	/**
	 * Names are sent as the command text, either through exec(Write, ...) or as the write event's
	 * command argument.
	 */
	public enum Write {
		DECR,
		DECRBY,
		DEL,
		EXPIRE,
		HDEL,
		HINCRBY,
		HSCAN,
		HSET,
		HMSET,
		INCR,
		INCRBY,
		LPUSH,
		LREM,
		LSET,
		LTRIM,
		MSET,
		RENAME,
		RPUSH,
		SADD,
		SET,
		SORT,
		SPOP,
		SRANDMEMBER,
		SREM,
		TYPE,
		ZADD,
		ZINCRBY,
		ZREM,
		ZREMRANGEBYRANK,
		ZREMRANGEBYSCORE,
		ZSCAN
	}

	/**
	 * Read commands sent by register and exec(Read, ...); SORT appears here and in Write, so it
	 * can be used either way.
	 */
	public enum Read {
		EXISTS,
		GET,
		HEXISTS,
		HGET,
		HGETALL,
		HKEYS,
		HLEN,
		HMGET,
		HSTRLEN,
		HVALS,
		LLEN,
		LPOP,
		LRANGE,
		MGET,
		RPOP,
		SCARD,
		SISMEMBER,
		SMEMBERS,
		SORT,
		PING,
		SCAN,
		SSCAN,
		STRLEN,
		TTL,
		ZCARD,
		ZCOUNT,
		ZRANGE,
		ZRANGEBYSCORE,
		ZRANK,
		ZREVRANGE,
		ZREVRANGEBYSCORE,
		ZREVRANK,
		ZSCORE
	}
}
