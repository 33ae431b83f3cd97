/*
 * Names an NsInvoker for sending; all behaviour comes from the base class.
 */
package com.zenvitec.ns.direction;

/**
 * 送信用の invoker。ソケットへの送信を要求順に行う。
 */
public class NsSendInvoker extends NsInvoker {
    public NsSendInvoker() {
        super("NsSendInvoker");
    }
}
