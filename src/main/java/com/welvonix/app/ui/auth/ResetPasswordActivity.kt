/*
 * Lets the user choose a new password for the account received in the "account" extra. The
 * complete button runs resetPassword. It checks for a non-empty password, a minimum length of 8,
 * the complexity rule, a non-empty confirmation and a match between the two, in that order. The
 * first failure shows a toast and returns. Success shows a toast and finishes the activity.
 */
package com.welvonix.app.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.welvonix.app.base.BaseActivity
import com.welvonix.app.databinding.ActivityResetPasswordBinding
import java.util.regex.Pattern

class ResetPasswordActivity : BaseActivity() {

    private val binding by lazy { ActivityResetPasswordBinding.inflate(layoutInflater) }
    /**
     * Stays empty when the extra is absent.
     */
    private var account = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // getStringExtra returns null for a missing key, which becomes "".
        account = intent.getStringExtra("account") ?: ""
        setupViews()
    }

    private fun setupViews() {
        binding.completeBtn.setOnClickListener {
            resetPassword()
        }
    }

    private fun resetPassword() {
        // Both inputs are trimmed, so spaces at either end do not count toward length, complexity
        // or the match.
        val password = binding.passwordInput.text.toString().trim()
        val confirmPassword = binding.confirmPasswordInput.text.toString().trim()

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Checked before complexity, so "Ab1!" is rejected for length without the character
        // classes being tested.
        if (password.length < 8) {
            Toast.makeText(this, "密码长度至少 8 位", Toast.LENGTH_SHORT).show()
            return
        }

        if (!isPasswordComplex(password)) {
            Toast.makeText(this, "密码需要包含大小写字母、数字、特殊字符的至少三样", Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(confirmPassword)) {
            Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show()
            return
        }

        // Compared after trimming, so "Abcdefg1" and " Abcdefg1" count as equal.
        if (password != confirmPassword) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
            return
        }

        Toast.makeText(this, "密码重置成功", Toast.LENGTH_SHORT).show()
        finish()
    }

    // Requires at least three of: lowercase, uppercase, digits, other characters
    private fun isPasswordComplex(password: String): Boolean {
        var typeCount = 0
        // Each class needs only one match anywhere. "abcdEFGH" scores 2 and fails, while
        // "abcdEFG1" scores 3. Non-ASCII letters fall into the last class.
        if (Pattern.compile("[a-z]").matcher(password).find()) typeCount++
        if (Pattern.compile("[A-Z]").matcher(password).find()) typeCount++
        if (Pattern.compile("[0-9]").matcher(password).find()) typeCount++
        if (Pattern.compile("[^a-zA-Z0-9]").matcher(password).find()) typeCount++
        return typeCount >= 3
    }
}
