package com.zenvitec.sd;

/**
 * 引数付きブロックのクラス。
 * ブロック実行に引数が必要な時用。
 *
 * @param <T> 実行結果の型
 * @param <A> 引数の型
 */
public abstract class SdParameterizedBlock<T,A> implements SdBlock<T> {
	
	public SdParameterizedBlock() {
		
	}
	
	public SdParameterizedBlock(A argument) {
		m_argument = argument;
	}
	
	/**
	 * Null unless it is set through the constructor or setArgument.
	 */
	private A m_argument;
	
	public void setArgument(A value) {
		m_argument = value;
	}
	
	public A getArgument() {
		return m_argument;
	}
	
}
