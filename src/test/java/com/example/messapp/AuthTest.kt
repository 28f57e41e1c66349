/*
 * Robolectric tests that drive the registration and login screens through their widgets. Each test
 * checks three outcomes: the toast shown, the next activity started, and what SessionManager holds
 * afterwards. Account names come from newName. Accounts the screens must find are made beforehand
 * with account, and one login request goes straight to the server.
 */
package com.example.messapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Test
    fun registrationStoresSessionAndOpensChats() {
        // Evaluated only for its side effect; the value is unused.
        server
        val name = newName("reg")
        val activity = launch<RegistrationActivity>().get()
        // Padded, upper-case input checks that the stored username is the trimmed, lowercased
        // form.
        activity.type(R.id.editTextUsername, " ${name.uppercase()} ")
        // The mixed-case domain is lowercased on registration, which the lowercase login at the
        // end relies on.
        activity.type(R.id.editTextEmail, "$name@Mail.example")
        activity.type(R.id.editTextPassword, "pass123")
        activity.type(R.id.editTextPasswordConfirm, "pass123")
        activity.click(R.id.buttonSubmit)
        // The activity finishes through finishAffinity once the server accepts.
        waitUntil { activity.isFinishing }
        assertEquals(".ChatListActivity", nextStarted(activity)?.component?.shortClassName)
        val session = SessionManager(activity)
        assertTrue(session.isLoggedIn())
        assertEquals(name, session.getUsername())
        // The same account logs in with the same password hash.
        assertEquals(true, request(null, WsMessage(type = "login", email = "$name@mail.example",
            password = LoginActivity.hashPassword("pass123"))).success)
    }

    @Test
    fun registrationRefusesBadInputWithoutSending() {
        val activity = launch<RegistrationActivity>().get()
        fun attempt(username: String, email: String, pass: String, confirm: String): String? {
            activity.type(R.id.editTextUsername, username)
            activity.type(R.id.editTextEmail, email)
            activity.type(R.id.editTextPassword, pass)
            activity.type(R.id.editTextPasswordConfirm, confirm)
            activity.click(R.id.buttonSubmit)
            return toast()
        }
        // Each attempt breaks one rule, in the order the activity checks them. The one-letter
        // password p passes, since the client enforces no password length.
        assertEquals("Заполните все поля", attempt("", "a@b.example", "p", "p"))
        assertEquals("Некорректный email", attempt("good_name", "not-mail", "p", "p"))
        // abc fails on length (three characters against a minimum of four), and bad-name fails on
        // the hyphen.
        assertEquals("Только латиница, цифры и _, от 4 до 50 символов", attempt("abc", "a@b.example", "p", "p"))
        assertEquals("Только латиница, цифры и _, от 4 до 50 символов", attempt("bad-name", "a@b.example", "p", "p"))
        assertEquals("Пароли не совпадают", attempt("good_name", "a@b.example", "p1", "p2"))
        assertFalse(activity.isFinishing)
        // A refused form must leave no token behind.
        assertNull(SessionManager(activity).getToken())
    }

    @Test
    fun registrationShowsServerRefusalAndLinksToLogin() {
        val name = newName("dup")
        // An account with this username already exists. The email differs, so only the server can
        // refuse the second registration.
        account(name)
        val activity = launch<RegistrationActivity>().get()
        activity.type(R.id.editTextUsername, name)
        activity.type(R.id.editTextEmail, "other_$name@mail.example")
        activity.type(R.id.editTextPassword, "p")
        activity.type(R.id.editTextPasswordConfirm, "p")
        activity.click(R.id.buttonSubmit)
        // The toast text comes from the server's refusal message.
        waitUntil { toast() == "Имя пользователя занято" }
        activity.click(R.id.textGoToLogin)
        assertEquals(".LoginActivity", nextStarted(activity)?.component?.shortClassName)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginStoresSessionAndOpensChats() {
        val name = newName("login")
        account(name, "letmein")
        val activity = launch<LoginActivity>().get()
        // Login must trim and lowercase the email for the account to be found.
        activity.type(R.id.editTextEmail, " ${name.uppercase()}@MAIL.example")
        activity.type(R.id.editTextPassword, "letmein")
        activity.click(R.id.buttonSubmit)
        waitUntil { activity.isFinishing }
        assertEquals(".ChatListActivity", nextStarted(activity)?.component?.shortClassName)
        assertEquals(name, SessionManager(activity).getUsername())
    }

    @Test
    fun loginChecksFieldsAndShowsServerRefusal() {
        server
        val activity = launch<LoginActivity>().get()
        // An empty email is caught before the format check.
        activity.type(R.id.editTextEmail, "")
        activity.type(R.id.editTextPassword, "x")
        activity.click(R.id.buttonSubmit)
        assertEquals("Заполните все поля", toast())
        activity.type(R.id.editTextEmail, "nobody")
        activity.click(R.id.buttonSubmit)
        assertEquals("Некорректный email", toast())
        activity.type(R.id.editTextEmail, "nobody@mail.example")
        // A well-formed address with no account gets the server's refusal and no session.
        activity.click(R.id.buttonSubmit)
        waitUntil { toast() == "Неверный email или пароль" }
        assertFalse(SessionManager(activity).isLoggedIn())
    }
}
