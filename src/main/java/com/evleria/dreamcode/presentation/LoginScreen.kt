/*
 * Login screen with three forms, chosen by saved local flags: the email form if emailMode is set,
 * else the code step if codeStep is set, else the phone form. The caller owns LoginState. Loading
 * disables the main button, Error shows its message, and OtpSent opens the code step through a
 * LaunchedEffect. Every mode switch calls onResetState. Field values are kept with
 * rememberSaveable.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.evleria.dreamcode.presentation.ComposableSingletonsLoginScreen as L

/**
 * Login by a one-time code sent to the phone (phone step, then code step), or by email and
 * password. The fields are left-to-right under their right-to-left labels.
 */
@Composable
fun LoginScreen(
    state: LoginState,
    onSendOtp: (String) -> Unit,
    onVerifyOtp: (String, String) -> Unit,
    onLogin: (String, String) -> Unit,
    onResetState: () -> Unit
) {
    // rememberSaveable keeps every flag and field, password included, across configuration
    // changes.
    var emailMode by rememberSaveable { mutableStateOf(false) }
    var codeStep by rememberSaveable { mutableStateOf(false) }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // The code step opens once the code is sent and stays open through a wrong code's error.
    LaunchedEffect(state) { if (state is LoginState.OtpSent) codeStep = true }
    // Loading applies to whichever form is shown; LoginButton disables itself and shows a spinner.
    val isLoading = state is LoginState.Loading

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF8FAFC))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "ورود به حساب کاربری",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF1E293B)
        )
        // Branch order matters: emailMode is checked first, so the email form wins even if
        // codeStep is also true.
        when {
            emailMode -> {
                LtrField(email, { email = it }, L.getRtlEmailLabel(), KeyboardType.Email)
                LtrField(password, { password = it }, L.getRtlPasswordLabel(), KeyboardType.Password)
                // The button needs both fields non-blank; the email is trimmed before onLogin, the
                // password is sent as typed.
                LoginButton("ورود", email.isNotBlank() && password.isNotBlank(), isLoading) { onLogin(email.trim(), password) }
                // Leaving email mode returns to the phone form and resets the state.
                TextButton(onClick = { emailMode = false; onResetState() }, content = L.getBackToPhoneLoginButtonText())
            }

            codeStep -> {
                // The entered phone number is shown as typed inside the prompt.
                Text("کد تأیید ارسال شده به $phone را وارد کنید", color = Color(0xFF64748B))
                LtrField(code, { code = it }, { Text("کد تأیید", color = Color(0xFF64748B)) }, KeyboardType.NumberPassword)
                // Only the code is trimmed here; onVerifyOtp receives the phone number as stored.
                LoginButton("تأیید و ورود", code.isNotBlank(), isLoading) { onVerifyOtp(phone, code.trim()) }
                TextButton(
                    onClick = { codeStep = false; code = ""; onResetState() },
                    content = L.getEditPhoneNumberButtonText()
                )
            }

            else -> {
                // The country-code row from the singletons is passed as the field's leading icon.
                LtrField(phone, { phone = it }, L.getRtlPhoneLabel(), KeyboardType.Phone, L.getCountryCodeRow())
                LoginButton("دریافت کد تأیید", phone.isNotBlank(), isLoading) { onSendOtp(phone.trim()) }
                // Switching to email keeps the typed phone number, so it is still there on return.
                TextButton(onClick = { emailMode = true; onResetState() }, content = L.getLoginWithEmailButtonText())
            }
        }
        // The error text appears under whichever form is active.
        if (state is LoginState.Error) {
            Text(state.message, color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun LtrField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    keyboardType: KeyboardType,
    leadingIcon: (@Composable () -> Unit)? = null
) {
    // Forcing left-to-right keeps phone numbers, codes and emails in reading order and puts the
    // leading icon on the left, even in a right-to-left layout.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = label,
            leadingIcon = leadingIcon,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = if (keyboardType == KeyboardType.Password) {
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            }
        )
    }
}

/** The step's main button; while a request runs it is disabled and shows a spinner. */
@Composable
private fun LoginButton(text: String, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    // The button is enabled only when its step's input is ready and no request is running.
    Button(
        onClick = onClick,
        enabled = enabled && !isLoading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A6B8D))
    ) {
        // The spinner replaces the text inside the same 52dp button, so the layout does not shift
        // while loading.
        if (isLoading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
