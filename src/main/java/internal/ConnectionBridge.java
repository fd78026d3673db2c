/*
 * Declares operations on okhttp's headers, TLS setup, response builder and connection pool as
 * abstract methods, so code in this package can call them through one shared object. Callers go
 * through the static instance field, which stays null until some subclass object is assigned to
 * it.
 */
package internal;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.ConnectionSpec;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

public abstract class ConnectionBridge {
  /**
   * Public and mutable, so whichever implementation was assigned last is the one every caller
   * uses.
   */
  public static ConnectionBridge instance;

  public abstract void addLenient(Headers.Builder builder, String line);

  public abstract void addLenient(Headers.Builder builder, String name, String value);

  public abstract void apply(ConnectionSpec tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

  public abstract int code(Response.Builder responseBuilder);

  public abstract boolean equalsNonHost(Address a, Address b);

  public abstract RealConnection get(ConnectionPool pool, Address address,
                            StreamAllocation streamAllocation, Route route);

  public abstract Socket getSocket(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

  public abstract void put(ConnectionPool pool, RealConnection connection);

  public abstract RouteDatabase routeDatabase(ConnectionPool connectionPool);

  public abstract boolean connectionBecameIdle(ConnectionPool pool, RealConnection connection);
}
