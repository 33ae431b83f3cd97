/*
 * Wraps a billing response code and message. isSuccess holds only for code 0, so every nonzero
 * code, whether a positive store code or a negative helper code, counts as failure.
 */
package com.zenvitec.lb.iab;

/**
 * アプリ内課金の処理結果.
 * 
 * 応答コード(0 が成功)とメッセージを保持する。
 * 負の値はヘルパー側で判定したエラー(例: -1005 ユーザーキャンセル)。
 */
public class LbIabResult
{
    int mResponse;
    String mMessage;

    public LbIabResult(final int response, final String message)
    {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        return mResponse == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

}
