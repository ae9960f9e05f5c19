/*
 * Base for handlers of confirmed text-box input; subclasses reach the activity through this field.
 */
package com.fc2.web.kyomoniex;

abstract class TextSubmitCallback{
	final StaisticalAnalysisActivity activity;

	TextSubmitCallback(StaisticalAnalysisActivity staisticalAnalysisActivity) {
		activity = staisticalAnalysisActivity;
	}

	/**
	 * テキストボックス内の文字列が確定された時に呼び出します。
	 * 
	 * @param result 入力された文字列
	 */
	abstract void submit(String result);
}
