package com.telverel.sms;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's website: its address (from "phone" in "MyPrefs", built as CallSettingsActivity
 * builds it) and its products on the vendor's server.
 */
public class WebsiteSetupActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private EditText etPhone;
    private TextView tvWebsiteLink;
    private ProgressDialogHelper progressDialog;
    private ProductAdapter adapter;

    private interface OnDone {
        void onDone(List<Product> data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website_setup);
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        progressDialog = new ProgressDialogHelper(this);
        etPhone = findViewById(R.id.etPhone);
        tvWebsiteLink = findViewById(R.id.tvWebsiteLink);

        RecyclerView rvProducts = findViewById(R.id.rvProducts);
        rvProducts.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProductAdapter();
        rvProducts.setAdapter(adapter);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.btnSaveWebsite).setOnClickListener(v -> {
            prefs.edit().putString("phone", etPhone.getText().toString().trim()).apply();
            Toast.makeText(this, "Website Saved Successfully", Toast.LENGTH_SHORT).show();
            showWebsite();
        });
        findViewById(R.id.btnCopyWebsite).setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Website", tvWebsiteLink.getText()));
            Toast.makeText(this, "Link copied", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btnVisitWebsite).setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tvWebsiteLink.getText().toString()))));
        findViewById(R.id.btnAddProduct).setOnClickListener(v -> showAddProductDialog());

        etPhone.setText(prefs.getString("phone", ""));
        showWebsite();
    }

    private void showWebsite() {
        tvWebsiteLink.setText("https://sites.example/websites/" + prefs.getString("phone", ""));
        loadProducts();
    }

    private void loadProducts() {
        send("GET", "", null, adapter::setProducts);
    }

    /**
     * Runs one request on the site's products off the main thread, with the progress dialog up.
     * On success onDone gets the data on the main thread; otherwise the server's message, or the
     * error, shows as a toast.
     */
    private void send(String method, String path, Map<String, String> body, OnDone onDone) {
        String productsPath = "websites/" + Uri.encode(prefs.getString("phone", "")) + "/products" + path;
        progressDialog.show("Please wait...");
        new Thread(() -> {
            ApiResponse<Product> response = null;
            String error;
            try {
                response = UT.request(this, method, productsPath, body, Product.class);
                error = response.success ? null : response.message;
            } catch (Exception e) {
                error = e.getMessage();
            }
            ApiResponse<Product> result = response;
            String message = error;
            progressDialog.dismiss();
            runOnUiThread(() -> {
                if (message == null) {
                    onDone.onDone(result.data);
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void showAddProductDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_product, null);
        EditText etTitle = view.findViewById(R.id.etProdTitle);
        EditText etPrice = view.findViewById(R.id.etProdPrice);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            if (title.isEmpty()) {
                Toast.makeText(this, "Title cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, String> body = new HashMap<>();
            body.put("title", title);
            body.put("price", etPrice.getText().toString().trim());
            dialog.dismiss();
            send("POST", "", body, data -> loadProducts());
        });
        dialog.show();
    }

    private class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ViewHolder> {
        private List<Product> products = new ArrayList<>();

        void setProducts(List<Product> products) {
            this.products = products;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setup_product, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Product product = products.get(position);
            holder.tvTitle.setText(product.title);
            holder.tvPrice.setText(product.price);

            // Deletion waits for confirmation, then the list is reloaded from the server.
            holder.btnDelete.setOnClickListener(v -> new AlertDialog.Builder(WebsiteSetupActivity.this)
                    .setTitle("Delete Product")
                    .setMessage("Are you sure you want to delete this product?")
                    .setPositiveButton("Delete", (d, w) -> send("DELETE", "/" + product.id, null, data -> loadProducts()))
                    .setNegativeButton("Cancel", null)
                    .show());
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvPrice;
            View btnDelete;

            ViewHolder(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
                tvPrice = v.findViewById(R.id.tvPrice);
                btnDelete = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
