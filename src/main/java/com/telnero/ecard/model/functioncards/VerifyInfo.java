package com.telnero.ecard.model.functioncards;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a card-bag card's cloud login or verification needs and returns: the account and card
 * the screen fills in, the server's token, the kind of check it asks for (verifyType / status:
 * 1 a code, 6 security questions) and the questions.
 */
public class VerifyInfo implements Serializable {

    public static class Question implements Serializable {
        public String token;
        public String questionId;
        public String questionText;
        public String answer;

        public String getQuestion() {
            return questionText;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }
    }

    public String accountId;
    public String clientId;
    public String companyId;
    public String userId;
    public String username;
    public String password;
    public String email;
    public String token;
    public String verifyCode;
    public String ruleId;
    public String tempId;
    public int type;
    public int cardType;
    public int cardKind;
    public int loginMode;
    public int status;
    public int verifyType;
    public ArrayList<Question> questions;
}
